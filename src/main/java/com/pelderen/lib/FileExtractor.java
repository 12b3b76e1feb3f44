/*
 * Copies a directory tree, a single file, or the JAR entries under a prefix into a destination
 * directory, keeping each item's path relative to the source. Both extractFiles overloads work out
 * that relative path and pass each regular file's stream to extractFile, which copies the bytes
 * and closes the stream. Failures are printed and skipped, so one unreadable file does not stop
 * the rest.
 */
package com.pelderen.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class FileExtractor {
	/**
	 * Walks the tree breadth-first, using folders as a queue. A plain src is copied straight into
	 * dst under its own name.
	 */
	public static void extractFiles(File src, File dst){
		if(src.isDirectory()){
			File []files;			
			List<File> folders=new ArrayList<File>();
			// Drops the source prefix and its separator. For src /a/b (length 4) the index is 5,
			// so /a/b/c/d.txt maps to c/d.txt under dst.
			final int relativePathBeginIndex=src.getAbsolutePath().length()+1;			
			src.mkdirs();
			folders.add(src);
			while(folders.size()>0){
				files=folders.get(0).listFiles();
				folders.remove(0);
				for(File file:files){
					System.out.println("Extracting  "+file);
					if(file.isDirectory()){
						File out=new File(dst,file.getAbsolutePath().substring(relativePathBeginIndex));
						out.mkdirs();
						folders.add(file);
					}else{
						try {
							extractFile(new FileInputStream(file), new File(dst,file.getAbsolutePath().substring(relativePathBeginIndex)));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}else{
			try {
				extractFile(new FileInputStream(src), new File(dst,src.getName()));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void extractFiles(JarFile jf, String sourcePath, File dst){
		dst.mkdirs();
		Enumeration<JarEntry> entries = jf.entries();
		while (entries.hasMoreElements()) {
			JarEntry je = entries.nextElement();
			// Only entries under sourcePath are taken, so with sourcePath lib/ the entry
			// lib/x/y.bin lands at dst/x/y.bin.
			if (je.getName().startsWith(sourcePath)) {
				String relativePath = je.getName().substring(sourcePath.length());
				if (je.isDirectory()) {
					File d = new File(dst.getAbsolutePath()+"/"+relativePath);
					d.mkdirs();
				} else {
					try {
						extractFile(jf.getInputStream(je), new File(dst.getAbsolutePath()+"/"+relativePath));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Returns false when input is null or the copy throws, and true otherwise. Once input is
	 * non-null, the finally block closes it on both paths.
	 */
	public static boolean extractFile(InputStream input, File dst){
		if (input == null) {
			return false;
		}
		try{
			dst.getParentFile().mkdirs();
		}catch(Exception ex){
			ex.printStackTrace();
		}

		FileOutputStream os = null;
		try{
			os = new FileOutputStream(dst);
			byte[] b = new byte[0x2000];
			int len;
			while ((len = input.read(b)) >= 0) {
				os.write(b, 0, len);
			}
			input.close();
			os.close();
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}finally{
			try{
				input.close();
				if(os != null){
					os.close();
				}
			}catch(IOException ex){
			}
		}
		return true;
	}

	//Test function
	public static void main(String[] args) {
		URL url=FileExtractor.class.getClassLoader().getResource("com/");
		File src= new File(url.getFile());
		File dst =new File(System.getProperty("java.io.tmpdir")+"/test/");
		extractFiles(src,dst);
	}

}
