package com.rentalor.arbor.servlets;

import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.services.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Represents the HtmlDeliveryServlet that 
 * is used to deliver html content to the application.
 */
public class HtmlDeliveryServlet extends VelocityServlet {

	/**
	 * Initializes the servlet.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
	}
	
	/**
	 * Responds to a GET request for a HTML page.
	 * <p>
	 * The requested path is rendered as a Velocity template.
	 * 
	 * @exception ServletException if an error occurs.
	 * @param request the servlet request object for this servlet.
	 * @param response the servlet response object for this servlet.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		final VelocityContext context = getVelocityContext();
		try {
			final ArborInformation arborInformation = loadInformation();
			response.setContentType("text/html");
			String fileName = request.getPathInfo();
			
			String htmlDir = configuration.getAppDir() + configuration.getHtmlPath() + File.separator;
			// The canonical-path check runs before any read, so a path info like "/../x" that
			// resolves outside the html folder is refused; its IOException is caught below and
			// only the generic error text is written.
			if (!isInsideFolder(new File(htmlDir), new File(htmlDir + fileName))) {
				throw new IOException("Requested page is outside the html folder: " + fileName);
			}
			StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getHtmlPath() + File.separator + fileName);
			StringWriter sw = new StringWriter();
			
			context.put("information", arborInformation);
			context.put("configuration", configuration);
			
			int year = Calendar.getInstance().get(Calendar.YEAR);
			context.put("currentYear", year);
			
			velocity.render(fileName, templateData.toString(), context, sw);
			response.getOutputStream().print(sw.toString());
			
		} catch (Exception ex) {
			ex.printStackTrace();
			response.getOutputStream().print("Oops!  Something bad happened up in har!");
		}
		// Flushing runs on both the success and error paths, so the error text is also committed
		// to the client.
		response.flushBuffer();
	}

	/**
	 * Both paths are canonicalized, which resolves ".." and links. The base gets a trailing
	 * separator so that "/html" does not match a sibling "/htmlx". Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	private static final long	loadTime	= System.currentTimeMillis();

	/**
	 * Reports the class load time as the last modification time of every page.
	 */
	@Override
	protected long getLastModified(HttpServletRequest req) {
		// Every page reports the same time, fixed when the class loads. HttpServlet compares this
		// with If-Modified-Since, so pages look unchanged to caching clients until the class is
		// loaded again.
		return loadTime;
	}

}
