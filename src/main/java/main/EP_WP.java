/*
 * Packs every file under a directory tree into one binary image: a table of fixed-size headers
 * followed by each file's contents. main walks the tree with getFiles, collecting one header per
 * file in fileHeadList. setHeadPtr then assigns each file's data offset, and writeBin writes all
 * headers and then all file bodies in the same list order. This order is required because each
 * offset depends on the final header count.
 */
package main;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EP_WP {
	private static ArrayList<WPFileHead> fileHeadList=new ArrayList<WPFileHead>();
	private static String binFile="data/webpage.bin"; 
	private static String root="data/webpage/"; 
	public static void main(String[] args) { 	
		String name="";
		// One argument only renames the output, e.g. "x" gives data/webpage_x.bin; two arguments
		// give the source directory and the output path.
		if(args.length == 1){
			name="_"+args[0];
			binFile="data/webpage"+name+".bin";
		}else if(args.length == 2){
			root=args[0]+"/";
			binFile=args[1];
		}

    	printVersion();
    	getFiles(root);    	
    	setHeadPtr();
    	writeBin();
    	
	}
	private static void printVersion(){
		System.out.println("*******************************************");
		System.out.println("*         EPort Web Packer V1.0           *");
		System.out.println("*                    2016-07-26           *");
		System.out.println("*******************************************");
	}
    // file data starts right after all headers
    private static void setHeadPtr(){
    	int ptr=0;
    	int num=fileHeadList.size();
    	// With 3 files and headLen 88, the first body starts at 264; a 10-byte file counts as 12,
    	// so the next body starts at 276.
    	ptr+=num*WPFileHead.headLen;
    	for(int i=0;i<num;i++){
    		WPFileHead head=fileHeadList.get(i);
    		head.setFilePtr(ptr);
    		ptr+=head.getFileLen();
    	}
    }	
    
    private static void getFiles(String filePath) {	           
    	File fRoot = new File(filePath);	 
        File[] files = fRoot.listFiles();	  
        for(File file:files){     
			if(file.isDirectory()){
				getFiles(filePath+file.getName()+"/");
			}else{		
				System.out.println(filePath+file.getName());
				// The header stores the path relative to root but keeps its leading slash: with
				// root data/webpage/ and directory data/webpage/css/ it is /css/.
				String wrPath=filePath.substring(root.length()-1);
				WPFileHead head=new WPFileHead(filePath, file.getName(),wrPath);
				
				// link the previous header to this one
				int num=fileHeadList.size();
				if(num>0){
					WPFileHead previous=fileHeadList.get(num-1);
					// Points to the new header's offset in the table; the last header keeps next
					// at 0.
					previous.next=num*WPFileHead.headLen;
				
				}
				fileHeadList.add(head);
			}
        }    
    }  

    private static void writeBin(){
    	try {
			DataOutputStream out=new DataOutputStream(new FileOutputStream(binFile));
	    	int num=fileHeadList.size();
	    	for(int i=0;i<num;i++){
	    		WPFileHead head=fileHeadList.get(i);
	    		head.headWrite(out);	    		
	    	}
	    	for(int i=0;i<num;i++){
	    		WPFileHead head=fileHeadList.get(i);	   
	    		head.file.fileWrite(out, head.getFileLen());
	    	}
	    	out.close();
	    	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
