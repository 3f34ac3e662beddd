/*
 * Holds one file's header entry and serializes it as an 88-byte record: two 0x55 bytes,
 * zero-padded type, path and name fields, then the file offset, length, CRC and next-header offset
 * as little-endian ints.
 */
package main;

import java.io.DataOutputStream;
import java.io.IOException;

public class WPFileHead {
	public final static int headLen=2+10+30+30+4*4;

	private String type;  
	private String path;
	private String name;
	private int filePtr;
	private int fileLen;
	private int crc16;
	public  int next=0;

	public WPFile file;
	
	public WPFileHead(String path,String fileName,String wrPath){
		// The type is the text after the last dot, e.g. index.html gives .html; a name without a
		// dot gives a dot plus the whole name.
		String[] s = fileName.split("\\.");
		int num=s.length;
		type="."+s[num-1];
		this.path=wrPath;
		name=fileName;	
		file=new WPFile(path,fileName);
		// Fills fileLen and crc16 by reading the file here, during construction.
		file.checkLen(this);
		next=0;
	}

	public void setFileLen(int len){
		fileLen=len;
	}
	
	// length rounded up to a multiple of 4
	public int getFileLen(){
		// For example, 10 gives 12, 8 stays 8 and 0 stays 0.
		int actLen=fileLen/4;
		if(actLen*4 == fileLen){
			actLen*=4;
		}else{
			actLen=(actLen+1)*4;
		}
		return actLen;
	}
	public void setCrc16(int crc){
		crc16=crc;
	}
	public void setFilePtr(int ptr){
		filePtr=ptr;
	}
    // little-endian
    private void writeInt(int data,DataOutputStream out) throws IOException{
    	out.writeByte(data&0xff);
    	out.writeByte((data&0xff00)>> 8);
    	out.writeByte((data&0xff0000)>> 16);
    	out.writeByte((data&0xff000000)>> 24);
    }
	public int headWrite(DataOutputStream out){
		int len=0;
		try {
	    	out.writeByte(0x55); 
	    	out.writeByte(0x55); 
	    	len+=2;
	    	len+=writeString(out,type,10);
	    	len+=writeString(out,path,30);	    	
	    	len+=writeString(out,name,30);
	    	writeInt(filePtr,out);
	    	len+=4;
	    	writeInt(fileLen,out);
	    	len+=4;
	    	writeInt(crc16,out);
	    	len+=4;
	    	writeInt(next,out);
	    	len+=4;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return len;
	}
	
	// writes a zero-padded fixed-size field
	private int writeString(DataOutputStream out,String str,int len) throws IOException{
    	// Bytes beyond len are dropped, so a longer string is cut off with no terminating zero.
    	byte[] a=str.getBytes();
    	int i;
    	int num=Math.min(a.length,len);
    	for(i=0;i<num;i++){
    		out.writeByte(a[i]);
    	}

    	for(;i<len;i++){
    		out.writeByte(0);
    	}
    	return len;

	}
}
