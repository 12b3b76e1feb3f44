/*
 * Turns one file or a whole directory tree into C++ source. Each file becomes a const uint8_t
 * array of hex bytes, listed in an FsStatic::Entry table with its relative path, array name,
 * length and modification time in seconds. main collects files through addFile into the shared
 * static list, then writes a .hpp declaring the table and a .cpp defining arrays and table in
 * collection order.
 */
package com.pelderen.lib.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class File2c {
	private static class FileInfo {
		private FileInfo(File file, String fileName, String arrayName, long len) {
			mFile = file;
			mFileName = fileName;
			mArrayName = arrayName;
			mLen = len;
		}

		private File mFile;
		private String mFileName;
		private String mArrayName;
		private long mLen;
	}

	private static List<FileInfo> sFilesInfo = new ArrayList<FileInfo>();
	/**
	 * Characters cut from each absolute path to make it relative, the +1 skipping the separator:
	 * root /data/web (9 chars) gives 10, so /data/web/css/a.css becomes css/a.css.
	 */
	private static int sRelativePathBeginIndex;

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("Not enough arguments");
			System.out.println("Usage: File2c sourcePath destPath [destFileName]");
			return;
		} else if (args.length > 3) {
			System.out.println("To many arguments");
			System.out.println("Usage: File2c sourcePath destPath [destFileName]");
			return;
		}

		File root = new File(args[0]);
		List<File> folders = new ArrayList<File>();

		if (root.isDirectory()) {
			// Must be set before any addFile call, since addFile reads it.
			sRelativePathBeginIndex = root.getAbsolutePath().length() + 1;

			folders.add(root);

			// Breadth-first: the head folder is removed and its subfolders appended, so shallower
			// files are added first.
			while (folders.size() > 0) {
				File[] files = folders.get(0).listFiles();
				folders.remove(0);

				for (File file : files) {
					if (file.isDirectory()) {
						folders.add(file);
					} else {
						addFile(file);
					}
				}
			}
		} else {
			// A single file is named relative to its parent, leaving its bare name.
			sRelativePathBeginIndex = root.getAbsoluteFile().getParentFile().getAbsolutePath().length() + 1;

			addFile(root);
		}

		String sourceFileName = "StaticFiles";
		String arrayName = "staticFiles";

		if (args.length > 2) {
			// The builder is changed in place: webFiles gives WebFiles.hpp/.cpp and array
			// webFiles.
			StringBuilder strBuilder = new StringBuilder(args[2]);
			sourceFileName = strBuilder.replace(0, 1, strBuilder.substring(0, 1).toUpperCase()).toString();
			arrayName = strBuilder.replace(0, 1, strBuilder.substring(0, 1).toLowerCase()).toString();
		}

		try {
			{
				PrintWriter writerHeader = new PrintWriter(args[1] + "/" + sourceFileName + ".hpp");
				writerHeader.append("//Files generated using File2c.java includes in embtools. Dont edit.\r\n\r\n");
				writerHeader.append("#include \"FsStatic.hpp\"\r\n\r\n");
				writerHeader.append("extern FsStatic::Entry " + arrayName + "[];\r\n");

				writerHeader.close();
			}

			PrintWriter writerSource = new PrintWriter(args[1] + "/" + sourceFileName + ".cpp");
			writerSource.append("//Files generated using File2c.java includes in embtools. Dont edit.\r\n\r\n");
			writerSource.append("#include \"" + sourceFileName + ".hpp\"\r\n");

			long totalSize = 0;

			for (FileInfo fileInfo : sFilesInfo) {
				totalSize += fileInfo.mLen;
			}

			writerSource.append("\r\n//Total files size: " + totalSize + "bytes\r\n");

			for (FileInfo fileInfo : sFilesInfo) {
				System.out.println("Exporting " + fileInfo.mFileName);

				writerSource.append("\r\n//" + fileInfo.mFileName + " (" + fileInfo.mLen + "bytes)\r\n");
				writerSource.append("const static uint8_t " + fileInfo.mArrayName + "[]={//\r\n");

				int count = 0;
				int line = 0;

				FileInputStream fileIs = new FileInputStream(fileInfo.mFile);

				while (true) {
					int value;

					try {
						value = fileIs.read();
					} catch (IOException e) {
						throw e;
					}

					if (value < 0) {
						break;
					}

					writerSource.format("0x%02X,", value);

					// A line break and running line index follow every 16th byte.
					if (++count % 16 == 0) {
						writerSource.format("//%d\r\n", line++);
					}
				}

				fileIs.close();
				writerSource.append("\r\n};\r\n");
			}

			writerSource.append("\r\nFsStatic::Entry " + arrayName + "[]={//\r\n");

			for (FileInfo fileInfo : sFilesInfo) {
				// Backslashes become slashes; lastModified milliseconds become seconds.
				writerSource.append("{\"" + fileInfo.mFileName.replace('\\', '/') + "\"," + fileInfo.mArrayName + ","
						+ fileInfo.mLen + "UL," + (fileInfo.mFile.lastModified() / 1000) + "UL},//\r\n");
			}

			// An all-zero entry ends the table, which carries no count.
			writerSource.append("{0,0,0,0}//\r\n");
			writerSource.append("};\r\n");

			System.out.println("Finished");

			writerSource.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void addFile(File file) {
		try {
			// Array names use the size before insertion: fileArray0, fileArray1 and so on.
			sFilesInfo.add(new FileInfo(file, file.getAbsolutePath().substring(sRelativePathBeginIndex),
					"fileArray" + sFilesInfo.size(), file.length()));
		} catch (Exception e) {
		}
	}
}
