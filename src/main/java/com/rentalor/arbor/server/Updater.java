/*
 * Updater's entry point reads a properties file named by the properties.file system property and
 * takes an update zip path as its first argument. It unpacks the zip into tempFolder, then stops
 * the embedded Jetty server through JettyStop and waits until its stop port is free, then starts
 * it again in this same JVM through Bootstrap.main. Unpacking runs first, so a failed or bad zip
 * throws out of main before the running server is touched.
 */
package com.rentalor.arbor.server;

import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Updater {
	/**
	 * Chunk size for both the output buffer and the read array in decompressUpdate.
	 */
	static int BUFFER = 4096;
	String updateZipPath;
	// arbor_temp under the temp folder of the JVM; decompressUpdate creates it when missing.
	String tempFolder = System.getProperty("java.io.tmpdir") + File.separator + "arbor_temp" + File.separator;
	Properties properties;

	private void closeQtClient() {
		
	}
	
	private void startQtClient() {
		
	}
	
	private void closeJetty() {
		try {
			JettyStop.main(null);
			// JettyStop only sends the stop line: wait until the server has let go of its stop port
			// (it closes it after its web port), so that startJetty can bind both again.
			int killPort = ((WebConfigurationModel) WebFactory.getBean("webConfiguration")).getKillPortNumber();
			while (true) {
				// try-with-resources closes the probe at once, so a successful bind frees the port
				// again for the restarted server.
				try (ServerSocket probe = new ServerSocket(killPort, 1, InetAddress.getByName("127.0.0.1"))) {
					break;
				} catch (BindException e) {
					Thread.sleep(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bootstrap.main ends in an endless yield loop, so this call does not return and the process
	 * carries on as the new server.
	 */
	private void startJetty() {
		Bootstrap.main(null);
	}
	
	private void decompressUpdate() throws IOException {
		InputStream zipStream = null;
		try {
			new File(tempFolder).mkdirs();
			zipStream = new FileInputStream(updateZipPath);
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipStream));
			ZipEntry entry;
			while((entry = zin.getNextEntry()) != null) {
				// Every entry path goes through entryFile, so a bad name throws before any file
				// for it is created.
				String fpath = entryFile(entry.getName()).getPath();
				
				if(entry.isDirectory()) {
					File f = new File(fpath);
					f.mkdir();
				} else {
					// Parent folders are made here too, because a zip may hold file entries
					// without separate directory entries.
					new File(fpath).getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(fpath);
					BufferedOutputStream dest = new BufferedOutputStream(fos, BUFFER);
					byte[] data = new byte[BUFFER];
					int count;
					// ZipInputStream returns -1 at the end of the current entry, not the whole
					// archive, so this copies one entry per pass.
					while((count = zin.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
			}
			zin.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
	        try {
	        	if(zipStream != null)
	        		zipStream.close();
	        } catch (IOException e) {

	        }
		}
	}

	private File entryFile(String name) throws IOException {
		File base = new File(tempFolder).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// The added separator keeps a sibling such as arbor_temp2 from passing the prefix test; an
		// entry named ../x resolves outside base and is rejected.
		if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
		return target;
	}

	private void updateFiles() {
		
	}
	
	public static void main(String args[]) throws IOException {
		// The properties path comes from the system property that SpringServiceFactory reads too.
		String propertiesPath = System.getProperty("properties.file");
		// Without the property, main returns before reading the zip or stopping anything.
		if(propertiesPath == null) {
			System.err.println("properties file not set! exiting application!");
			return;
		}
		
		if(args.length == 0) {
			usage();
			return;
		}

		Updater updater = new Updater();
		// the first argument is the path to the update zip file
		updater.updateZipPath = args[0];
		
		InputStream property_file = null;
		updater.properties = new Properties();
		try {
		    property_file = new FileInputStream(propertiesPath);
	        updater.properties.load(property_file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(property_file != null)
					property_file.close();
			} catch (IOException e) {
				
			}
		}
		
		updater.decompressUpdate();
		updater.closeQtClient();
		updater.closeJetty();
		updater.updateFiles();
		updater.startJetty();
		updater.startQtClient();
	}

	private static void usage() {
		System.out.println("You must supply the path to the update zip file as first argument");
	}
}
