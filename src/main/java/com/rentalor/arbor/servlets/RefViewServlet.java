/*
 * Renders the panes of a reference view of PCI configuration space, picking the pane from the
 * "pane" request parameter and filling a Velocity template read from the template folder (appDir +
 * templatePath). The index pane gets the loaded information and display settings from the request,
 * and the top pane gets the PCI config space cached under "pciconfig". The grid and detail panes
 * resolve a decode descriptor from that same cached config space through getDescriptor, using the
 * "type" and "id" parameters. Each pane builds a fresh context from getVelocityContext, catches
 * its own exceptions and prints the stack trace, so a failure leaves the body empty.
 */
package com.rentalor.arbor.servlets;

import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborRegisterGroup;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Represents the servlet for the refview module.
 */

public class RefViewServlet extends VelocityServlet {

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

		// A missing or unknown pane matches no branch, because equalsIgnoreCase on a literal
		// returns false for null, so the response carries only the content type.
		String pane = req.getParameter("pane");

		resp.setContentType("text/html");

		ArborInformation arborInformation = loadInformation();

		if ("index".equalsIgnoreCase(pane)) {
			buildIndex(req, resp, arborInformation);
		} else if ("top".equalsIgnoreCase(pane)) {
			buildTop(req, resp);
		} else if ("grid".equalsIgnoreCase(pane)) {
			buildGrid(req, resp);
		} else if ("detail".equalsIgnoreCase(pane)) {
			buildDetail(req, resp);
		}
	}

	/**
	 * Builds the ref view index.
	 * <p>
	 * 
	 * @param req the servlet request for this servlet
	 * @param resp the servlet response object for this servlet.
	 * @param information the ArborInformation object to display.
	 */

	protected void buildIndex(HttpServletRequest req, HttpServletResponse resp, ArborInformation information) {

		final VelocityContext context = getVelocityContext();

		StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "ref_view_index.vm");
		StringWriter sw = new StringWriter();

		final String scanFile = req.getParameter("filename");
		final String view = req.getParameter("view");
		final String showColumns = req.getParameter("showcolumns");

		// The flag is put only for "true" in any case; any other value, or none, leaves the key
		// absent from the template context.
		if ("true".equalsIgnoreCase(showColumns)) {
			context.put("showcolumns", true);
		}

		try {

			context.put("filename", scanFile);
			context.put("view", view);
			context.put("information", information);
			context.put("configuration", configuration);

			velocity.render("ref_view_index", templateData.toString(), context, sw);
			resp.getOutputStream().print(sw.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the top pane of the ref view.
	 * <p>
	 * 
	 * @param req the servlet request for this servlet
	 * @param resp the servlet response object for this servlet.
	 */
	protected void buildTop(HttpServletRequest req, HttpServletResponse resp) {

		final VelocityContext context = getVelocityContext();

		StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "ref_view_top.vm");
		StringWriter sw = new StringWriter();

		try {
			// Uses the same cache key as getDescriptor, so all panes read one shared config space
			// object.
			PCIConfigSpace configSpace = (PCIConfigSpace) cacheProvider.getConfigFromCache("pciconfig");

			context.put("pciconfig", configSpace);

			velocity.render("ref_view_top", templateData.toString(), context, sw);
			resp.getOutputStream().print(sw.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Builds the grid pane of the ref view.
	 * <p>
	 * 
	 * @param req the servlet request for this servlet
	 * @param resp the servlet response object for this servlet.
	 */
	protected void buildGrid(HttpServletRequest req, HttpServletResponse resp) {

		final VelocityContext context = getVelocityContext();

		StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "ref_view_grid.vm");
		StringWriter sw = new StringWriter();

		final String type = req.getParameter("type");
		final String id = req.getParameter("id");
		final String version = req.getParameter("version");
		final String size = req.getParameter("size");

		try {

			// A null descriptor from an unknown type or id skips rendering, so nothing is written.
			DecodeDescriptor decodeDescriptor = getDescriptor(type, id);

			if (decodeDescriptor != null) {
				if (Validator.isNullOrEmpty(version)) {
					// descriptor "14" is shown without its last register
					if (decodeDescriptor.getId().compareTo("14") == 0) {
						// subList is a view that drops the last element: with 5 registers, indices
						// 0 to 3 are shown. An empty list would make this subList(0, -1), which
						// throws and is caught below with no output.
						List<ArborRegister> regs = decodeDescriptor.getArborRegisters().subList(0, decodeDescriptor.getArborRegisters().size() - 1);
						context.put("registers", regs);
					} else {
						context.put("registers", decodeDescriptor.getArborRegisters());
					}
				} else {
					// With a version given, the registers for that version are used and the
					// special case above does not apply.
					context.put("registers", decodeDescriptor.getArborRegisters(version));
				}

				// The size check always uses the unversioned callouts, even when a version is then
				// used to fetch them; with none, "callouts" stays undefined in the template.
				if (decodeDescriptor.getArborCallouts().size() > 0) {
					if (Validator.isNullOrEmpty(version)) {
						context.put("callouts", decodeDescriptor.getArborCallouts());
					} else {
						context.put("callouts", decodeDescriptor.getArborCallouts(version));
					}
				}
				context.put("type", type);
				context.put("id", id);
				context.put("version", version);
				context.put("size", size);

				velocity.render("ref_view_grid", templateData.toString(), context, sw);
				resp.getOutputStream().print(sw.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
	 * keeps a base "/t" from matching "/tx/a.vm". A failure to canonicalize counts as outside.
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

	/**
	 * Matches type ignoring case against "header", "cap" and "ecap". Any other type, or null,
	 * returns null without touching the config space. If nothing is cached under "pciconfig" and
	 * the type matches, the call throws and the caller's catch handles it.
	 */
	private DecodeDescriptor getDescriptor(String type, String id) throws Exception {
		DecodeDescriptor decodeDescriptor = null;

		PCIConfigSpace configSpace = (PCIConfigSpace) cacheProvider.getConfigFromCache("pciconfig");
		
		if ("header".equalsIgnoreCase(type)) {
			decodeDescriptor = configSpace.getPCIHeader(id);
		}
		else if ("cap".equalsIgnoreCase(type)) {
			decodeDescriptor = configSpace.getPCICapability(id);
		} else if ("ecap".equalsIgnoreCase(type)) {
			decodeDescriptor = configSpace.getPCIExtendedCapability(id);
		}

		return decodeDescriptor;
	}

	/**
	 * Builds the detail pane of the ref view.
	 * <p>
	 * 
	 * @param req the servlet request for this servlet
	 * @param resp the servlet response object for this servlet.
	 */
	protected void buildDetail(HttpServletRequest req, HttpServletResponse resp) {

		final VelocityContext context = getVelocityContext();

		final String type = req.getParameter("type");
		final String id = req.getParameter("id");
		final String version = req.getParameter("version");
		final String regstart = req.getParameter("regstart");
		final String regGroup = req.getParameter("reggroup");

		String templateName = "ref_view_detail";
		
		if (!Validator.isNullOrEmpty(regGroup)) {
			// The group name is spliced into the file name: reggroup "status" selects
			// "ref_view_status_detail.vm".
			templateName = "ref_view_" + regGroup + "_detail";
		}
		String templateDir = configuration.getAppDir() + configuration.getTemplatePath() + File.separator;
		// Because reggroup comes from the request, the built path is checked against the template
		// folder before any read. A path outside it returns with nothing written.
		if (!isInsideFolder(new File(templateDir), new File(templateDir + templateName + ".vm"))) {
			return;
		}
		// The macros file is read so it can be prepended to the detail template at render time,
		// making its macros available there.
		StringBuffer macroData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "ref_view_macros.vm");
		StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + templateName + ".vm");
		StringWriter sw = new StringWriter();

		try {
			DecodeDescriptor decodeDescriptor = getDescriptor(type, id);

			if (decodeDescriptor != null) {
				if (Validator.isNullOrEmpty(regGroup)) {
					final List<ArborRegister> regs = decodeDescriptor.getArborRegisters(version);
					// A null or non-numeric regstart throws NumberFormatException here, which is
					// caught below, and nothing is rendered.
					final Integer start = Integer.valueOf(regstart);
					ArborRegister register = null;

					// The first register whose start equals regstart is chosen; if none matches,
					// "register" is put as null.
					for (final ArborRegister reg : regs) {
						if (start.equals(reg.getStart())) {
							register = reg;
							break;
						}
					}
					context.put("register", register);
				} 
				else {
					ArborRegisterGroup registerGroup = decodeDescriptor.getArborRegisterGroup(regGroup);
					context.put("registerGroup", registerGroup);
				}
				context.put("version", version);

				// Macros come first in the combined text so they are defined before the template
				// body uses them.
				velocity.render(templateName, macroData.append(templateData).toString(), context, sw);
				resp.getOutputStream().print(sw.toString());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
