/*
 * Reads one source file from disk twice: once to measure its length and checksum, and once to copy
 * its bytes into the packed output.
 */
package main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WPFile {
	String path;
	String name;
	
	public WPFile(String path,String name){
		this.path=path;
		this.name=name;
	}

	/**
	 * Counts the bytes and folds each one into a CRC that starts from 0, then stores both on the
	 * header; if the file can't be opened, both stay 0.
	 */
	public void checkLen(WPFileHead head){
		String fileName=path+name;
		FileInputStream in=null;
		int len=0;
		int crc16=0;
		try {
			in = new FileInputStream(fileName);
			int c = 0;
			while ((c = in.read()) != -1) {
				len++;
				crc16=calCrc16(crc16,c);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			if(in!=null){
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		head.setFileLen(len);
		head.setCrc16(crc16&0xFFFF);
		
	}
	
	// bitwise CRC-16 step with polynomial 0x1021
	private int calCrc16(int crc16,int c){
        int temp=crc16;
        // Processes the byte's bits from the most significant down; xoring 0x11021 on carry clears
        // bit 16, so temp stays within 16 bits.
        for(char mask=0x80;mask != 0; mask/=2){
        	temp *= 2;
        	if((temp & 0x10000) != 0){
        		temp ^= 0x11021;
        	}
        	if((c & mask) != 0){
        		temp ^=0x1021;
        	}
        }
        return temp;
	}
	// copies the file and pads with zeros up to fileLen
	public int fileWrite(DataOutputStream out,int fileLen){
    	int len=0;
        DataInputStream in = null;
		try {
	        String fileName=path+name;
			in = new DataInputStream(new FileInputStream(fileName));
			while (in.available() > 0) {
				byte c = in.readByte();
				out.writeByte(c);
				len++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Pads up to the rounded length from getFileLen so the next body starts at the offset
		// setHeadPtr gave it; if reading failed, the whole area is zeros.
		for(int i=len;i<fileLen;i++){
			try {
				out.writeByte(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileLen;
	}

}
