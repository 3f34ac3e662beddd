/*
 * Tests the EP_WP packer by writing a small page tree into a temporary folder, running the packer
 * in a separate JVM with zero, one or two arguments, and parsing the image it writes. The image is
 * read as a chain of 88-byte little-endian headers linked by next offsets, followed by the file
 * bodies. readHeads walks that chain, and the assertions check names, paths, offsets, zero padding
 * and a checksum. Each test builds its own tree, so the tests share no state beyond the
 * rule-managed folder.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EP_WPTest {
	/**
	 * The name is 40 characters long, but the name field is only 30 bytes, so the test expects it
	 * to be stored as its first 30 characters.
	 */
	private static final String longName="a_page_name_longer_than_thirty_bytes.css";

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	@Test
	public void noArgumentPacksDataWebpage() throws Exception {
		File work=tmp.getRoot();
		writePages(new File(work,"data/webpage"));
		run(work);
		assertPages(new File(work,"data/webpage.bin"));
	}

	@Test
	public void oneArgumentPacksIntoNamedImage() throws Exception {
		File work=tmp.getRoot();
		writePages(new File(work,"data/webpage"));
		run(work,"demo");
		assertPages(new File(work,"data/webpage_demo.bin"));
		// With a single argument, only the named image may be written, not the default one as
		// well.
		assertFalse(new File(work,"data/webpage.bin").exists());
	}

	@Test
	public void twoArgumentsPackFolderIntoFile() throws Exception {
		File work=tmp.getRoot();
		writePages(new File(work,"site"));
		run(work,"site","out.bin");
		assertPages(new File(work,"out.bin"));
	}

	@Test
	public void imageFollowsTheHeaderAndPaddingRules() throws Exception {
		File work=tmp.getRoot();
		writePages(new File(work,"site"));
		Files.write(new File(work,"site/css/"+longName).toPath(),"x".getBytes(StandardCharsets.US_ASCII));
		run(work,"site","out.bin");
		byte[] image=Files.readAllBytes(new File(work,"out.bin").toPath());
		List<Head> heads=readHeads(image);
		assertEquals(3,heads.size());
		// File data starts right after the three headers, at 3*88 = 264.
		int ptr=3*88;
		for(int i=0;i<heads.size();i++){
			Head head=heads.get(i);
			assertEquals(0x55,image[i*88]&0xFF);
			assertEquals(0x55,image[i*88+1]&0xFF);
			// Headers must sit back to back in chain order; the last one ends the chain with next
			// 0.
			assertEquals(i == heads.size()-1 ? 0 : (i+1)*88,head.next);
			assertEquals(ptr,head.filePtr);
			// Each body is rounded up to a multiple of 4, for example 9 to 12, 6 to 8 and 1 to 4,
			// and the gap bytes must be zero.
			int padded=(head.fileLen+3)/4*4;
			for(int j=head.filePtr+head.fileLen;j<head.filePtr+padded;j++){
				assertEquals(0,image[j]);
			}
			ptr+=padded;
		}
		// The image must end exactly at the last padded body, with no trailing bytes.
		assertEquals(ptr,image.length);

		TreeMap<String,Head> byName=new TreeMap<String,Head>();
		for(Head head:heads){
			byName.put(head.name,head);
		}
		Head index=byName.get("index.html");
		assertEquals(".html",index.type);
		assertEquals("/",index.path);
		assertEquals(9,index.fileLen);
		// 0x31C3 is the well-known CRC-16/XMODEM check value for the ASCII text "123456789".
		assertEquals(0x31C3,index.crc16);
		assertArrayEquals("123456789".getBytes(StandardCharsets.US_ASCII),
				Arrays.copyOfRange(image,index.filePtr,index.filePtr+9));

		Head css=byName.get("style.css");
		assertEquals(".css",css.type);
		assertEquals("/css/",css.path);
		assertEquals(6,css.fileLen);
		assertEquals(1,byName.get(longName.substring(0,30)).fileLen);
	}

	private static void writePages(File dir) throws IOException {
		new File(dir,"css").mkdirs();
		Files.write(new File(dir,"index.html").toPath(),"123456789".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir,"css/style.css").toPath(),"p{a:b}".getBytes(StandardCharsets.US_ASCII));
	}

	// runs the packer as its users do: a new JVM in the given working folder
	private static void run(File work,String... args) throws Exception {
		List<String> cmd=new ArrayList<String>();
		// The child JVM uses the same Java binary and classpath as the test JVM, so it finds the
		// compiled EP_WP class.
		cmd.add(new File(System.getProperty("java.home"),"bin/java").getPath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("main.EP_WP");
		cmd.addAll(Arrays.asList(args));
		File log=new File(work,"run.log");
		Process p=new ProcessBuilder(cmd).directory(work).redirectErrorStream(true).redirectOutput(log).start();
		int rc=p.waitFor();
		// On a nonzero exit code, the packer's merged output becomes the failure message.
		assertEquals(new String(Files.readAllBytes(log.toPath()),StandardCharsets.UTF_8),0,rc);
	}

	private static void assertPages(File bin) throws IOException {
		TreeSet<String> pages=new TreeSet<String>();
		for(Head head:readHeads(Files.readAllBytes(bin.toPath()))){
			pages.add(head.path+head.name);
		}
		// The TreeSet sorts the entries, so the comparison does not depend on chain order.
		assertEquals("[/css/style.css, /index.html]",pages.toString());
	}

	// follows the next links from the first header
	private static List<Head> readHeads(byte[] image){
		List<Head> heads=new ArrayList<Head>();
		// Header layout: marker at 0-1, type at 2 (10 bytes), path at 12 (30), name at 42 (30),
		// then filePtr, fileLen, crc16 and next as 4-byte ints at 72, 76, 80 and 84.
		ByteBuffer b=ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
		int at=0;
		do{
			Head head=new Head();
			head.type=field(image,at+2,10);
			head.path=field(image,at+12,30);
			head.name=field(image,at+42,30);
			head.filePtr=b.getInt(at+72);
			head.fileLen=b.getInt(at+76);
			head.crc16=b.getInt(at+80);
			head.next=b.getInt(at+84);
			heads.add(head);
			at=head.next;
		}while(at != 0);
		return heads;
	}

	private static String field(byte[] image,int at,int len){
		// Text fields are NUL-padded, so dropping every NUL leaves the stored text.
		return new String(image,at,len,StandardCharsets.US_ASCII).replace("\0","");
	}

	private static class Head {
		String type;
		String path;
		String name;
		int filePtr;
		int fileLen;
		int crc16;
		int next;
	}
}
