/*
 * Static helpers for path strings and local files. They split a path into directory, name and
 * extension, read, write, append and copy files, compute checksums and sizes, and create, clear or
 * delete directories. getFileName and getPathName both run the reference through getFixedPath
 * first, so either slash style splits on the platform separator. Most I/O methods catch their own
 * exceptions and report them by printing, logging, a false return or a zero or empty value;
 * makeTempDir is the one that declares Exception.
 */
package com.rentalor.arbor.services.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtils {
	static Log log = LogFactory.getLog(FileUtils.class);

	/**
	 * Returns the last path segment after separators are normalized, e.g. a\b/c.txt gives c.txt;
	 * it returns null when Validator.isNullOrEmpty holds.
	 */
	public static String getFileName(String fileRef) {
		if (!Validator.isNullOrEmpty(fileRef)) {
			// Normalize path separators
			String searchString = getFixedPath(fileRef);

			// Split string into separated pieces
			StringTokenizer stokens = new StringTokenizer(searchString, File.separator, false);
			int numTokens = stokens.countTokens();

			// Strip all but the last token
			int numToLoop = numTokens - 1;
			for (int ctr = 0; ctr < numToLoop; ctr++)
				stokens.nextToken();

			String returnName = stokens.nextToken();
			return returnName;
		} else {
			return null;
		}
	}	

	public static String getFileExtension(String fileRef) {
		if (!Validator.isNullOrEmpty(fileRef)) {
			// The last dot anywhere in the string marks the extension; with no dot the result is
			// an empty string.
			int n = fileRef.lastIndexOf('.');
			if (n > -1) {
				String extension = fileRef.substring(n + 1);
				// For http or https references the query string is cut, e.g. a reference ending in
				// img.png?size=2 yields png before the dot is added.
				if (fileRef.toLowerCase().startsWith("http://") || fileRef.toLowerCase().startsWith("https://")) {
					int end = extension.indexOf('?');
					if (end > -1) {
						extension = extension.substring(0, end);
					}
				}
				//strip all non-word characters
				return "." + extension.replaceAll("\\W", "");
			}
		}
		return "";
	}

	public static void fixPath(String fileRef) {

		if (!Validator.isNullOrEmpty(fileRef)) {
			String newPath = fileRef.replace('\\', '/');
			fileRef = newPath.replace('/', File.separatorChar);
		}
	}

	/**
	 * Maps backslashes to forward slashes first, then all forward slashes to File.separatorChar,
	 * so both styles end up as the platform separator.
	 */
	public static String getFixedPath(String fileRef) {

		if (!Validator.isNullOrEmpty(fileRef)) {
			String newPath = fileRef.replace('\\', '/');
			return newPath.replace('/', File.separatorChar);
		} else {
			return fileRef;
		}
	}

	/**
	 * Returns the directory part without a trailing separator, e.g. /a/b/c.txt on a
	 * slash-separated platform gives /a/b. A bare name such as c.txt gives an empty string.
	 */
	public static String getPathName(String fileRef) {
		StringBuilder sb = new StringBuilder();
		if (!Validator.isNullOrEmpty(fileRef)) {

			String fixedFileRef = getFixedPath(fileRef);

			StringTokenizer stokens = new StringTokenizer(fixedFileRef, File.separator, false);

			// Keep a leading separator, which the tokenizer drops
			if (File.separator.equals(StringUtils.getLeft(fixedFileRef, 1)))
				sb.append(File.separator);

			int numTokens = stokens.countTokens();
			int numToLoop = numTokens - 1;
			for (int ctr = 0; ctr < numToLoop; ctr++) {
				sb.append(stokens.nextToken());
				// A separator goes between directories, none after the last.
				if (ctr < (numToLoop - 1))
					sb.append(File.separatorChar);
			}
			return sb.toString();
		}

		else {
			return null;
		}
	}

	public static void writeStringBufferToFile(String fileRef, StringBuffer sb, String encoding) {
		FileUtils.writeStringToFile(fileRef, sb.toString(), encoding);
	}

	/**
	 * Overwrites the file with s encoded in the named charset; an unknown encoding or an I/O
	 * failure is printed and not rethrown.
	 */
	public static void writeStringToFile(String fileRef, String s, String encoding) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileRef);
			fos.write(s.getBytes(encoding));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
				}
				fos = null;
			}
		}
	}

	/**
	 * Opens the file in append mode, creating it if needed; bCR adds the platform line separator
	 * after s, and the text is written in the default charset.
	 */
	public static void appendToFile(String fileRef, String s, boolean bCR) {
		FileOutputStream fos = null;
		PrintWriter pw = null;

		try {
			fos = new FileOutputStream(fileRef, true);
			pw = new PrintWriter(fos);
			if (bCR) {
				pw.println(s);
			} else {
				pw.print(s);
			}
			pw.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					pw.close();
					fos.close();
				} catch (Exception ex) {
				}
				fos = null;
			}
		}
	}

	/**
	 * Appends the whole text of fileB to fileA; an unreadable fileB yields an empty buffer from
	 * readFileToStringBuffer, so nothing is appended and no error is raised.
	 */
	public static void appendFileToFile(String fileA, String fileB) {
		FileOutputStream fos = null;
		PrintWriter pw = null;

		try {
			fos = new FileOutputStream(fileA, true);
			pw = new PrintWriter(fos);
			StringBuffer sb = readFileToStringBuffer(fileB);
			pw.print(sb.toString());
			pw.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					pw.close();
					fos.close();
				} catch (Exception ex) {
				}
				fos = null;
			}
		}
	}

	/**
	 * Reads characters in the default charset, 16K at a time; on an I/O error the text read so far
	 * is returned and the error is only logged at debug level.
	 */
	public static StringBuffer readFileToStringBuffer(String fileRef) {

		FileReader in = null;
		StringBuffer sb = new StringBuffer();
		try {
			File f = new File(fileRef);
			in = new FileReader(f);
			int len;
			char[] buffer = new char[1024 * 16];
			while ((len = in.read(buffer)) != -1) {
				String s = new String(buffer, 0, len);
				sb.append(s);
			}

		} catch (IOException ex) {
			log.debug(ex);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}
		}
		return sb;
	}

	public static boolean copyFile(String fromFile, String toFile) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		boolean ret = true;
		// Both paths have %20 replaced by a space before they are opened.
		fromFile = StringUtils.replace(fromFile, "%20", " ");
		toFile = StringUtils.replace(toFile, "%20", " ");

		try {
			in = new BufferedInputStream(new FileInputStream(fromFile));
			out = new BufferedOutputStream(new FileOutputStream(toFile));

			int c;
			// Copies one byte per read call; the buffered streams keep this from reaching the disk
			// per byte.
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			in.close();
			out.close();
			in = null;
			out = null;
		} catch (Exception e) {
			log.error("Error copying file from " + fromFile + " to " + toFile);
			// Any failure, including a missing source, is logged and reported as false.
			ret = false;
		} finally {
			in = null;
			out = null;
		}
		return ret;
	}

	public static long getCRC32(String fileName) {
		// compute a checksum for validating the input

		long checksum = 0;
		CheckedInputStream cis = null;
		try {
			cis = new CheckedInputStream(
					new FileInputStream(fileName), new CRC32());
			byte[] tempBuf = new byte[128];
			// Reading is the whole job: CheckedInputStream feeds every byte through the CRC32 as
			// it passes, so the loop body is empty.
			while (cis.read(tempBuf) >= 0) {
			}
			checksum = cis.getChecksum().getValue();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (cis != null) {
				try {
					cis.close();
				} catch (IOException ex) {
				}
			}
		}
		return checksum;
	}
	
	public static long getFileSize(String fileName) {
		long size = 0;
		try {
			File f = new File(fileName);
			// File.length gives 0 for a missing file rather than throwing.
			size = f.length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public static void makeDirs(String dirRef) {

		if (!Validator.isNullOrEmpty(dirRef)) {
			File f = new File(dirRef);
			f.mkdirs();
		}
	}

	public static boolean deleteFile(String fileName) {
		File f = new File(fileName);
		return f.delete();
	}

	/**
	 * Deletes depth first, children before their parent. The first failed delete stops the walk
	 * and returns false, and whatever was already removed stays gone. A plain file is simply
	 * deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * Empties the directory but keeps it; a non-directory is left untouched and reported as true.
	 */
	public static boolean clearDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return true;
	}

	// Create a uniquely named temporary directory inside the given base directory
	public static File makeTempDir(String baseDir) throws Exception {
		//	Create a temporary file with a unique name in the specified directory
		File tmpFile = File.createTempFile("tmp", "", new File(baseDir));

		// Get the name of the temporary file, without the path, and delete it
		String dirName = tmpFile.getName();
		// createTempFile reserves a unique name, and deleting the file frees that name for the
		// directory made next.
		tmpFile.delete();

		// Create a directory with that name instead
		tmpFile = new File(baseDir + "/" + dirName);
		tmpFile.mkdirs();

		return tmpFile;
	}

	/**
	 * The suffix argument is used as createTempFile's prefix; any failure, such as a prefix under
	 * three characters, gives an empty name.
	 */
	public static String makeTempFileName(String suffix) {
		String name = "";
		try {
			File tmpFile = File.createTempFile(suffix, "");
			name = tmpFile.getName();
			tmpFile.delete();
		
		} catch (Exception ex) {
		}
		
		return name;
	}

	// Sets a file's (or directory's) last modified date to two seconds from now. Kinda like the "touch" UNIX command
	public static void touch(String fileName) {
		File tmpFile = new File(fileName);
		tmpFile.setLastModified((new Date()).getTime() + 2000);
		tmpFile = null;
	}
	
	// Makes a file's (or directory's) last modified date = *whatever the caller specifies*, as long as it's a date in milliseconds
	public static void touch(String fileName, long touchDate) {
		File tmpFile = new File(fileName);
		tmpFile.setLastModified(touchDate); 
		tmpFile = null;
	}
	
	// Returns true if the file exists.
	public static boolean fileExists(String fileName) {
		File tmpFile = new File(fileName);
		return tmpFile.exists();
	}
}
