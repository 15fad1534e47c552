package com.rentalor.arbor.servlets;

import com.rentalor.arbor.utils.ArborMemoryIOTool;
import com.rentalor.arbor.utils.ArborPciTool;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.AlternatorTool;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.tools.generic.RenderTool;

/**
 * The abstract base class for servlets in Arbor that render Velocity templates. 
 * <p>
 * 
 * @see ArborServlet
 */
public abstract class VelocityServlet extends ArborServlet {
	
	/**
	 * Initializes the servlet.
	 * <p>
	 * 
	 * @param conf the servlet configuration object for this servlet.
	 * @exception ServletException if an error occurs.
	 */
	@Override
	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
	}


	/**
	 * Returns the velocity context for the servlet.
	 * 
	 * @return the velocity context for the servlet
	 */
	protected VelocityContext getVelocityContext() {
	    // A new context and new tools are built on every call, so nothing put during one request
	    // is seen by another.
	    final VelocityContext context = new VelocityContext();
	    final RenderTool renderTool = new RenderTool();
	    // The render tool shares this context, so templates it evaluates see these keys and any
	    // that callers add later.
	    renderTool.setVelocityContext(context);

	    context.put("esc", new EscapeTool());
	    context.put("math", new MathTool());
	    context.put("date", new DateTool());
	    context.put("number", new NumberTool());
	    context.put("render", renderTool);
	    context.put("alternator", new AlternatorTool());
	    context.put("pciTool", new ArborPciTool(context));
	    context.put("memioTool", new ArborMemoryIOTool(context));
	    // Callers that put "configuration" again overwrite this key.
	    context.put("configuration", super.configuration);
	    // Gives templates System.out, so they can print to the server console.
	    context.put("sysout", System.out);
	    return context;
	}
}
