package com.rentalor.arbor.scripting;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.CapabilityPointer;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.services.utils.Validator;

import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptingService {

	protected ScriptingContext defaultContext;

	private Log log = LogFactory.getLog(getClass());

	/**
	 * All of the scripting languages that are supported.
	 */
	public enum ScriptingLanguage {
		Groovy, JavaScript
	};

	/**
	 * Runs the script once to surface errors, returning "Success" or the exception message. The
	 * script really executes, so any side effects happen.
	 */
	public String compile(String script, ScriptingLanguage language, ArborSystem system) {

		if (Validator.isNullOrEmpty(script)) {

			return "No script given.";
		}

		ScriptingContext wc = new ScriptingContext();

		// Load the scripting context
		wc.mergeContext(defaultContext);

		// These are set after the merge, so they override same-named defaults; the placeholders
		// let scripts that use bdf and cap run without a real device.
		if(system!=null) {
			
			wc.setContextItem("system", system);
		}
		else { 
			
			wc.setContextItem("system", new ArborSystem());	
		}
		wc.setContextItem("bdf", new PCIDevice(0, 0, 0));
		wc.setContextItem("cap", new CapabilityPointer(0, "foo", 0));

		// Create a new script engine. 
		ScriptEngineManager mgr = new ScriptEngineManager();
		// Looks the engine up by the enum constant's name; getEngineByName returns null when no
		// engine of that name is on the classpath.
		ScriptEngine jsEngine = mgr.getEngineByName(language.toString());

		// Put all the variable inside the scope of the script engine
		for (Map.Entry<String, Object> e : wc.getData().entrySet()) {

			jsEngine.put(e.getKey(), e.getValue());
		}

		try {
			
			// Add imports and other things needed for running
			String completeScript = importPackages(script, language);
			
			// Create an instance of the Scripting class and pass it in as a variable.
			Scripting scripting = new Scripting();

			// Put the scripting variable in
			jsEngine.put("Scripting", scripting);
			
			jsEngine.eval(completeScript);
			
			return "Success";
		}
		catch (ScriptException | RuntimeException ex) {

			return ex.getMessage();
		}

	}

	/**
	 * Run a script using the provided context.
	 * 
	 * @param script
	 * @param language
	 * @param supplementalContext
	 * @return
	 */
	public List<ArborCheckResult> evaluate(String script, ScriptingLanguage language, ScriptingContext supplementalContext) {

		ScriptingContext wc = new ScriptingContext();

		// Load the scripting context 
		wc.mergeContext(defaultContext);
		// Load in the provided context
		wc.mergeContext(supplementalContext);

		// Create a new script engine. 
		ScriptEngineManager mgr = new ScriptEngineManager();
		ScriptEngine jsEngine = mgr.getEngineByName(language.toString());

		// Put all the variable inside the scope of the script engine
		for (Map.Entry<String, Object> e : wc.getData().entrySet()) {

			jsEngine.put(e.getKey(), e.getValue());
		}

		try {

			// Add imports and other things needed for running
			String completeScript = importPackages(script, language);
			
			// Create an instance of the Scripting class and pass it in as a variable.
			Scripting scripting = new Scripting();

			// Put the scripting variable in
			jsEngine.put("Scripting", scripting);
			
			// Running the script that actually performs testing on the system.
			jsEngine.eval(completeScript);
			// The result should be a list of check results passed out of the engine.

			return scripting.getCheckResults();
		}

		catch (ScriptException ex) {

			// Only ScriptException is caught; null here is distinct from an empty list, which
			// means the script added no results.
			log.debug(ex.getMessage());
			return null;
		}
	}

	public ScriptingContext getDefaultContext() {
		return defaultContext;
	}

	public void setDefaultContext(ScriptingContext defaultContext) {
		this.defaultContext = defaultContext;
	}


	private String importPackages(String script, ScriptingLanguage language) {
		
		StringBuilder newScript = new StringBuilder();
		
		// Groovy gets its own import statements; JavaScript gets the prologue below
		switch(language) {
		
			case Groovy:
				newScript.append("import com.rentalor.arbor.domain.* \n")
					.append("import com.rentalor.arbor.scripting.* \n")
					.append(script);
			return newScript.toString();
			
			case JavaScript:
			break;
			
			default:
				// Return the script as is; there is nothing to import or load.
				return script;
		}
		
		
		// Nashorn needs mozilla_compat for importPackage; the load is guarded so engines that lack
		// it continue.
		newScript.append("try{load(\"nashorn:mozilla_compat.js\");} catch(e){}; \n")
			.append("importPackage(com.rentalor.arbor.domain); \n")
			.append("importPackage(com.rentalor.arbor.scripting); \n")
			.append("importPackage(java.math);\n")
			.append(script);

		return newScript.toString();
	}
}
