package com.rentalor.arbor.server;

import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.jetty.webapp.WebAppContext;

/*
 * Class that runs embedded jetty server
 */
public class ServletStarter {

	private static Server server;

	public void init(WebConfigurationModel configuration) throws Exception {

		// context path, used by the client when making connections
		// from the main process into the server
		String contextPath = configuration.getContextPath();

		// create a new server
		server = new org.mortbay.jetty.Server(configuration.getPortNumber());

		// get connectors so we can change some settings
		Connector[] connectors = server.getConnectors();

		// Binds to all interfaces, so the server is reachable from other hosts, not only from
		// localhost.
		connectors[0].setHost("0.0.0.0");
		connectors[0].setRequestBufferSize(8192);
		// The configured request buffer size is used for the header buffer; the request buffer
		// itself is fixed at 8192.
		connectors[0].setHeaderBufferSize(configuration.getRequestBufferSize());

		// create a web app context to load
		WebAppContext root = new WebAppContext();

		// set path to app
		root.setDescriptor("./web/WEB-INF/web.xml");
		root.setResourceBase("./web");
		root.setContextPath(contextPath);

		String commandPath = null;

		List<ServletConfiguration> servletConfigurations = configuration.getServletConfigurationList();

		for (ServletConfiguration servletConfiguration : servletConfigurations) {

			ServletHolder servletHolder = new ServletHolder(servletConfiguration.getServlet());

			// Maintenance starts only if a servlet whose holder name contains "CommandServlet"
			// exists; its path becomes the target of the status requests.
			if (servletHolder.getName().contains("CommandServlet")) {

				commandPath = servletConfiguration.getPath();
				break;

			}
		}

		if (commandPath != null) {

			// start up a maintenance thread to handle
			// resending of any async messages that
			// couldn't be sent right away
			MaintenanceThread maintenance = new MaintenanceThread(configuration, commandPath);
			maintenance.start();

		}

		if (configuration.getSystemStartAndStop()) {

			// new stop thread
			MonitorThread monitor = new MonitorThread();
			monitor.start();

		}

		// set handler to proper start context
		server.setHandler(root);

		// start the server
		server.start();

		// Blocks until the server stops, so init does not return while the server is running.
		server.join();

	}

	/*
	 * Stop thread so we can end jetty correctly
	 */
	private static class MonitorThread extends Thread {

		// configuration data
		static WebConfigurationModel _configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
		// we process stop messages using a local socket so we can communicate
		// with jetty from outside of the jvm
		private ServerSocket socket;

		public MonitorThread() {

			setDaemon(true);
			setName("StopMonitor");
			try {

				// Listens on loopback only, with a backlog of 1, for stop requests from outside
				// the JVM.
				socket = new ServerSocket(_configuration.getKillPortNumber(), 1, InetAddress.getByName("127.0.0.1"));

			} catch (Exception e) {

				throw new RuntimeException(e);

			}
		}

		@Override
		public void run() {

			System.out.println("*** running jetty 'stop' thread");
			Socket accept;
			try {

				// The first connection, whatever it sends, stops the server and exits the JVM with
				// code 0.
				accept = socket.accept();
				BufferedReader reader = new BufferedReader(new InputStreamReader(accept.getInputStream()));
				reader.readLine();
				System.out.println("*** stopping jetty embedded server");
				server.stop();
				accept.close();
				socket.close();
				System.exit(0);

			} catch (Exception e) {

				throw new RuntimeException(e);

			}
		}
	}
}
