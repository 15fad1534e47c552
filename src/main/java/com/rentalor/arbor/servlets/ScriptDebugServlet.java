package com.rentalor.arbor.servlets;

import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.scripting.ScriptingService;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.utils.ArborCheckEngine;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Renders the script debugging page. GET is passed to POST, so parameters from the query string
 * work the same way.
 */
public class ScriptDebugServlet extends VelocityServlet {

	/**
	 * Initializes the servlet.
	 */
	@Override
	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
	}

	/**
	 * Handles the HTTP GET method.
	 * <p>
	 * 
	 * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		doPost(req, resp);

	}

	/**
	 * Handles the HTTP POST method where the form data is passed to the servlet.
	 * <p>
	 * Compiles the posted script and, if the given scan file can be read, runs the checks against it.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		final String script = req.getParameter("script");
		String output = "No script";
		StringWriter sw = new StringWriter();
		final VelocityContext context = getVelocityContext();

		try {
			if (!Validator.isNullOrEmpty(script)) {
				final ArborInformation information = loadInformation();
				final ArborCheckEngine checkEngine = new ArborCheckEngine(information.isFeatureEnabled(ArborInformation.FEATURE_CHECKS_STANDARD), information.isFeatureEnabled(ArborInformation.FEATURE_CHECKS_CUSTOM));
				// The first compile runs without a system, so there is output even when no scan
				// file is given or it cannot be read.
				output = checkEngine.compileScript(script, ScriptingService.ScriptingLanguage.JavaScript, null);

				PCIConfigSpace configSpace = (PCIConfigSpace) cacheProvider.getConfigFromCache("pciconfig");
				try {
					// A missing filename makes URLDecoder.decode throw. The inner catch then keeps
					// the plain compile output.
					String fileName = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
					// Opening and closing the reader only proves the file can be opened before
					// loadSystem runs; a missing file lands in the inner catch.
					FileReader reader = new FileReader(fileName);
					reader.close();
					ArborSystem system = loadSystem(fileName, true);
					String resultsFile = checkEngine.createCheckResults(system, configSpace, fileName, null, script);
					// the engine returns the bare name of the file it wrote under docDir + checkResultsPath
					StringBuffer results = FileUtils.readFileToStringBuffer(configuration.getDocDir() + configuration.getCheckResultsPath() + File.separator + resultsFile);
					// Compiling again against the loaded system replaces the earlier output.
					output = checkEngine.compileScript(script, ScriptingService.ScriptingLanguage.JavaScript, system);
					context.put("system", system);
					context.put("filename", fileName);
					context.put("results", results);
				} catch (Exception ex) {
					// no filename or the file may not exist; the output of the plain compile is kept
				}
			}
			// The template is rendered even for an empty script; then the output shows "No
			// script".
			StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "script_debug.vm");

			context.put("script", script);
			context.put("output", output);

			velocity.render("sys_view_index", templateData.toString(), context, sw);
			resp.getOutputStream().print(sw.toString());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
