package com.rentalor.arbor.server;

import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Stops a running server: sends one line to the stop monitor on the kill port.
 */
public class JettyStop {

	public static void main(String[] args) throws Exception {
		WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
		// Connects on loopback only, to the kill port from the web configuration. It fails if
		// nothing listens there.
		Socket socket = new Socket("127.0.0.1", configuration.getKillPortNumber());
		OutputStream out = socket.getOutputStream();
		out.write("stop\r\n".getBytes());
		out.flush();
		socket.close();
	}
}
