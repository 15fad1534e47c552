/*
 * Groups registers under an id, with a name and a description that a script can produce.
 * getDescription(parent, register) evaluates descriptionScript in a fresh JavaScript engine as the
 * body of tx($1,$2), then formats description with the result, truncating a Double to an int
 * unless the format holds a floating conversion. Registers are kept in the order addRegister
 * receives them.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ArborRegisterGroup implements Serializable {
    protected String id;
    protected String name;
    protected String description;
    protected String descriptionScript;
    
    public ArborRegisterGroup(String id) {
	this.id = id;
    }
    
    public String getName() {
	return this.name;
    }

    public void setName(String name) {
	this.name = name;
    }
    
    public String getDescription() {
	return this.description;
    }
    public void setDescription(String description) {
	this.description = description;
    }
        
    private static final Pattern floatMatch = Pattern.compile("%(\\d+\\$)?(\\(|-|#|\\+|\\s|0|,)?(\\d+)?(\\.\\d+)?(e|E|f|g|G|a|A)");
	
    /**
     * A null register is passed to the script unchanged; it is not replaced by any default.
     */
    public String getDescription(Base parent, BaseRegister register) {
	if (descriptionScript != null) {
	    ScriptEngineManager manager = new ScriptEngineManager();
	    ScriptEngine engine = manager.getEngineByName("JavaScript");
			
	    // The script body sees parent as $1 and register as $2; a missing compatibility script is
	    // ignored by the try.
	    String script = "try{load(\"nashorn:mozilla_compat.js\");} catch(e){}; \nfunction tx($1,$2){" + descriptionScript + "}";
			
	    try {				
		engine.eval(script);
		Invocable inv = (Invocable) engine;
		Object res = inv.invokeFunction("tx", parent, register);	
				
		// if we have a fractional number and the format string is not a floating format,
		//	it is likely that the number was defined to be a float, so change it
		//	to be an integer
		if (res instanceof Double && !floatMatch.matcher(this.description).find()) {
		    Double r = (Double)res;
		    // For example "%d entries" with 4.0 gives "4 entries", while "%.1f" keeps the Double
		    // and formats it as a decimal.
		    return String.format(this.description, r.intValue());
		}
		else
		    return String.format(this.description, res);
	    } catch (ScriptException ex) {
		// Any script error is logged, and the unformatted description is returned instead.
		Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
	    } catch (NoSuchMethodException ex) {
		Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
	    }			
	}
		
	return description;
    }
    
    public String getDescriptionScript() {
	return this.descriptionScript;
    }

    public void setDescriptionScript(String descriptionScript) {
	this.descriptionScript = descriptionScript;
    }
    
    public String getId() {
	return id;
    }

    /**
     * Starts empty and is returned directly by getArborRegisters, so callers share and can change
     * the same list.
     */
    protected List<ArborRegister> arborRegisters = new ArrayList<ArborRegister>();

    public void addRegister(ArborRegister register) {
	arborRegisters.add(register);
    }
    
    public List<ArborRegister> getArborRegisters() {
	return this.arborRegisters;
    }
}
