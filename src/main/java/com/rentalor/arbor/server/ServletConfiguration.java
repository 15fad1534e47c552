package com.rentalor.arbor.server;

/**
 * One servlet of the application and the path it is mapped under, as the Spring configuration
 * lists them.
 */
public class ServletConfiguration {

	// the servlet class, handed to Jetty's ServletHolder
	private Class<? extends javax.servlet.Servlet> servlet;
	/**
	 * Mapping path; both fields stay null until the Spring configuration sets them.
	 */
	private String path;

	public Class<? extends javax.servlet.Servlet> getServlet() {
		return servlet;
	}

	public void setServlet(Class<? extends javax.servlet.Servlet> servlet) {
		this.servlet = servlet;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
