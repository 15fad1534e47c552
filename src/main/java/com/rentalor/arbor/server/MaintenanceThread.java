package com.rentalor.arbor.server;

import com.google.gson.Gson;
import com.rentalor.arbor.dao.InformationLoader;
import com.rentalor.arbor.domain.ArborEnumerations;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.response.StatusResponse;
import com.rentalor.arbor.services.clients.ArborServerClient;
import com.rentalor.arbor.services.clients.CloudArborServerClient;
import com.rentalor.arbor.services.utils.FileUtils;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

/*
 * This thread performs background maintenance and checks, and on occasion, 
 * phones home for any various information. 
 */

public class MaintenanceThread extends Thread {

	// get class-specific log
	private Log log = LogFactory.getLog(this.getClass());

	// configuration data
	private WebConfigurationModel config;
	// save off servlet context path as well
	private String servletPath;

	/**
	 * Waits a minute, then repeats the maintenance pass every getRunFrequency() seconds until
	 * interrupted.
	 */
	@Override
	public void run() {
		boolean done = false;
		boolean infoExists = false;

		// pause for a minute before starting maintenance stuff
		try {
			this.sleep(60000L);
		} catch (InterruptedException e) {
			done = true;
		}
		while (!done) {
			log.debug("Background checks starting...");
			InformationLoader informationLoader = null;
			ArborInformation info = null;
			String fileName;
			String informationFilename;

			// load up the arbor information
			if (config.getEncryptedFiles())
				fileName = "qae34123juhs1.dat";
			else
				fileName = "information.xml";

			informationFilename = config.getAppDir() + config.getInformationPath() + File.separator + fileName;
			File temp = new File(informationFilename);

			// Without the information file, info stays null and every network check below is
			// skipped.
			if (temp.exists()) {
				informationLoader = new InformationLoader();
				info = informationLoader.loadInformation(informationFilename
						, config.getEncryptedFiles());
				temp = null;
			}

			// first check to see if we have network connectivity
			if (isNetworkConnected()) {
				log.debug("Got network...");
				// only run the checks once the information file has been loaded
				if (info != null) {
					// reset the failed connect count
					if (info != null) {
						// Connectivity resets the failure counter, and it is saved right away
						// before the slower checks run.
						info.setFailedConnectCount(0);
						informationLoader.saveInformation(info, informationFilename, config.getEncryptedFiles());
					}

					// check feedback directory to see if there are
					// any forms there
					ArborServerClient client = new CloudArborServerClient(config);
					// get the file list
					File formDir = new File(config.getAppDir() + config.getFormPath());
					String[] feedbackList = formDir.list();
					int count = 0;
					if (feedbackList != null) {
						for (String feedback : feedbackList) {
							if (feedback.endsWith(".xml")) {
								// increment feedback count
								count++;
								// try and send it in
								try {
									String filename = formDir.getAbsolutePath() + File.separator + feedback;
									log.debug("Attempting to send feedback " + filename);
									String resp = client.sendFeedback(info.getMachineKey(), filename);
									// Only a response of "Feedback received", in any letter case,
									// deletes the form; otherwise the form stays and is retried on
									// the next pass.
									if (resp.equalsIgnoreCase("Feedback received")) {
										log.debug("Success.");
										FileUtils.deleteFile(filename);
									} else
										log.debug("Error sending feedback.");

								} catch (Exception ex) {
									log.debug("Exception: " + ex.getMessage());
								}
							}
						}
					}
					log.debug("found " + count + " files in " + config.getFormPath());
					// since we have connectivity, run a check with our system
					// servlet
					try {
						// make a connection to the status servlet
						URL url = new URL("http://localhost:" + config.getPortNumber() + config.getContextPath() + servletPath);

						URLConnection connection = url.openConnection();

						connection.setDoOutput(true);

						log.debug("Getting system status....");

						OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

						// get system configuration information
						// This string would be used to probe the SystemServlet
						// see if the activation key is still there
						String queryStr = "action=status";
						out.write(queryStr);
						out.close();

						// create a GSON object to convert from JSON to Java Object
						Gson gson = new Gson();
						// read back in information
						InputStreamReader reader = new InputStreamReader(connection.getInputStream());
						// convert JSON to Java Object
						StatusResponse response = (StatusResponse) gson.fromJson(reader, StatusResponse.class);
						reader.close();
						// see what status we got
						if (response.getActivationStatus().equals(ArborEnumerations.StatusEnum.STATUS_TRIAL)) {
							log.debug("Still in trial...");
							info.setTrialDaysLeft(response.getDaysLeft().toString());
						}
						// The check time is recorded only when the status call reaches this point
						// without an IOException.
						info.setLastLicenseCheck(new Date());
					} catch (MalformedURLException e) {
						log.debug("MalformedURLException: " + e.getMessage());
						e.printStackTrace();
					} catch (IOException e) {
						log.debug("IOException: " + e.getMessage());
						e.printStackTrace();
					}

					// save off information
					informationLoader.saveInformation(info, informationFilename, config.getEncryptedFiles());

					if (info.getActivationType().equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_TRIAL)) {
						// this was a trial, we'll send status back as is
						try {
							// make a connection to the status servlet
							URL url = new URL("http://localhost:" + config.getPortNumber() + config.getContextPath() + servletPath);

							URLConnection connection = url.openConnection();

							connection.setDoOutput(true);

							log.debug("Attempting to get days left...");

							OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

							// get system configuration information
							// This string would be used to probe the SystemServlet
							// see if the activation key is still there
							String queryStr = "action=trialactivate&machinekey=" + info.getMachineKey();
							out.write(queryStr);
							out.close();

							// create a GSON object to convert from JSON to Java
							// Object
							Gson gson = new Gson();
							// read back in information
							InputStreamReader reader = new InputStreamReader(connection.getInputStream());
							// convert JSON to Java Object
							StatusResponse response = (StatusResponse) gson.fromJson(reader, StatusResponse.class);
							reader.close();
						} catch (MalformedURLException e) {
							log.debug("MalformedURLException: " + e.getMessage());
							e.printStackTrace();
						} catch (IOException e) {
							log.debug("IOException: " + e.getMessage());
							e.printStackTrace();
						}

					} else if (info.getActivationType().equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FULL)) {

						try {
							// start with the client
							log.debug("Attempting to make sure key is still active via a validate call...");
							URL url = new URL("http://localhost:" + config.getPortNumber() + config.getContextPath() + servletPath);

							URLConnection connection = url.openConnection();

							connection.setDoOutput(true);

							OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

							// get system configuration information
							// This string would be used to probe the SystemServlet
							// see if the activation key is still there
							String queryStr = "action=validate";
							out.write(queryStr);
							out.close();
							// create a GSON object to convert from JSON to Java
							// Object
							Gson gson = new Gson();
							// read back in information
							InputStreamReader reader = new InputStreamReader(connection.getInputStream());
							// convert JSON to Java Object
							StatusResponse response = (StatusResponse) gson.fromJson(reader, StatusResponse.class);
							reader.close();
							log.debug("Success");
						} catch (MalformedURLException e) {
							log.debug("MalformedURLException: " + e.getMessage());
							e.printStackTrace();
						} catch (IOException e) {
							log.debug("IOException: " + e.getMessage());
							e.printStackTrace();
						}
						// get latest version
						try {
							// start with the client
							log.debug("Trying to get latest version...");
							URL url = new URL("http://localhost:" + config.getPortNumber() + config.getContextPath() + servletPath);

							URLConnection connection = url.openConnection();

							connection.setDoOutput(true);
							OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());

							// get system configuration information
							String queryStr = "action=latestversion";
							out.write(queryStr);
							out.close();
							XStream xstream = new XStream();
							InputStreamReader reader = new InputStreamReader(connection.getInputStream());
							reader.close();
							log.debug("Success");
						} catch (MalformedURLException e) {
							log.debug("MalformedURLException: " + e.getMessage());
							e.printStackTrace();
						} catch (IOException e) {
							log.debug("IOException: " + e.getMessage());
							e.printStackTrace();
						}

					}

					// check system clock against an NTP server
					NTPUDPClient ntpClient = new NTPUDPClient();
					try {
						log.debug("Attempting to get time from " + config.getTimeServer());
						InetAddress address = InetAddress.getByName(config.getTimeServer());
						ntpClient.setDefaultTimeout(2000);
						TimeInfo timeInfo = ntpClient.getTime(address);
						Long systemClock = System.currentTimeMillis();
						NtpV3Packet packet = timeInfo.getMessage();
						// These timestamp reads have no effect; only the transmit time and the
						// local clock reading are stored.
						packet.getOriginateTimeStamp().getDate();
						packet.getReceiveTimeStamp().getDate();
						Date trans = packet.getTransmitTimeStamp().getDate();
						packet.getStratum();
						info.setLastClockCheck(trans);
						// The local clock is read just after the NTP reply arrives, so the stored
						// pair can be compared later to find clock drift.
						info.setLastSystemClock(systemClock);
						info.setFailedConnectCount(0);
						log.debug("Success");
						// save off information
						informationLoader.saveInformation(info, informationFilename, config.getEncryptedFiles());

					} catch (UnknownHostException e) {
						log.debug("UnknownHostException: " + e.getMessage());
						e.printStackTrace();
						// An NTP failure raises the counter but is not saved until a later save
						// call.
						System.out.println(info.incrementFailedConnectCount() + " failed connection attempts.");
					} catch (IOException e) {
						log.debug("IOException: " + e.getMessage());
						e.printStackTrace();
						System.out.println(info.incrementFailedConnectCount() + " failed connection attempts.");
					}
				}

			} else {
				if (info != null) {
					// No usable network interface counts as one failed connect, saved at once.
					info.setFailedConnectCount(info.getFailedConnectCount() + 1);
					informationLoader.saveInformation(info, informationFilename, config.getEncryptedFiles());
				}
			}

			// pause for time period before getting started
			// with maintenance again
			try {
				// getRunFrequency() is in seconds; the int product overflows when the value is
				// above about 2,147,483.
				this.sleep(1000 * config.getRunFrequency());
			} catch (InterruptedException e) {
				e.printStackTrace();
				done = true;
			}
		}
	}

	private boolean serverReady = false;

	/*
	 * Default constructor
	 */
	public MaintenanceThread(WebConfigurationModel wcm, String path) {
		// set configuration object
		this.config = wcm;
		this.servletPath = path;
	}

	/*
	 * This method simply checks if there is valid network connectivity
	 */
	private boolean isNetworkConnected() {
		// Any interface that is up and not loopback counts as connected; internet access itself is
		// not tested.
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface nic = interfaces.nextElement();
				if (!nic.isLoopback() && nic.isUp()) {
					return true;
				}
			}
			return false;
		} catch (SocketException ex) {
			return false;
		}
	}
}
