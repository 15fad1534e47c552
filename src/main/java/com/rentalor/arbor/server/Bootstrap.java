package com.rentalor.arbor.server;

import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.BindException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process entry point that applies the proxy settings and then starts the embedded web server.
 */
public class Bootstrap {

	protected static Log log = LogFactory.getLog(Bootstrap.class);

	public static void main(String[] args) {

		// The system class loader is no URLClassLoader on Java 9 and later, so the class path
		// entries are read from java.class.path.
		String[] urls = System.getProperty("java.class.path").split(File.pathSeparator);

		for (String url : urls) {
			log.debug(url);
		}

		try {
			WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration", true);
			// store off the last modified date for the arbor
			// property file
			File configFile = new File(configuration.getProgDir() + File.separator + "arbor.properties");
			// The stored modification time lets later code notice when arbor.properties has
			// changed.
			configuration.setConfigDate(configFile.lastModified());

			// read in proxy info
			Properties defaults = new Properties();
			try {
				String propertiesFile = configuration.getUserProperties();
				// A missing or unreadable user properties file only prints a stack trace; startup
				// continues with no proxy set.
				defaults.load(new FileInputStream(propertiesFile));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// clear out if any of the old values
			System.clearProperty("socksProxyHost");
			// Stale proxy properties are cleared first, so only the proxy chosen below takes
			// effect.
			System.clearProperty("socksProxyPort");
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");

			// always favor a socks proxy first
			if (defaults.containsKey("web.socksProxyHost")) {
				System.setProperty("socksProxyHost", defaults.getProperty("web.socksProxyHost"));
				// Only one proxy type is applied; the SOCKS setting wins over HTTPS, and HTTPS
				// wins over HTTP.
				System.setProperty("socksProxyPort", defaults.getProperty("web.socksProxyPort"));
			} else if (defaults.containsKey("web.httpsProxyHost")) {
				// http proxies don't work so well for ssl
				// connections. don't use them if we don't have to
				System.setProperty("https.proxyHost", defaults.getProperty("web.httpsProxyHost"));
				System.setProperty("https.proxyPort", defaults.getProperty("web.httpsProxyPort"));
			} else if (defaults.containsKey("web.httpProxyHost")) {
				System.setProperty("http.proxyHost", defaults.getProperty("web.httpProxyHost"));
				System.setProperty("http.proxyPort", defaults.getProperty("web.httpProxyPort"));
			}

			// Start the ServletStarter. This will use the
			// user-defined settings to
			// start a Jetty server with all of the servlets the
			// application needs
			ServletStarter servletStarter = new ServletStarter();
			servletStarter.init(configuration);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Exit code 99 signals that the port was already taken; other startup failures leave
			// the process running.
			if (ex.getCause() instanceof BindException) {
				System.exit(99);
			}
		}

		// Busy-yields forever to keep main alive even after init returns or fails.
		while (true) {
			Thread.yield();
		}
	}
}
