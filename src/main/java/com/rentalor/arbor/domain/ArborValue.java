/*
 * Represents one named value whose number comes from its id, or is a power of two for the valuebit
 * type, with a description that a script can build. getDescription(parent, register) runs
 * descriptionScript as the body of tx($1,$2) in a new JavaScript engine and formats description
 * with the result, falling back to the plain description on failure. Values are displayed unless
 * setDisplayed(false) is called.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.StringUtils;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ArborValue implements Serializable {
    
    /**
     * Fixed at construction, the id is also the source of getValue's number.
     */
    private final String id;
    private String type;
    private Integer bit;
    private String description;
    protected String descriptionScript;
    private String useChecks;
    private boolean displayed;
    private String show;
    
    public ArborValue(String id) {
        this.id           = id;
        this.displayed  = true;
    }
    
    public String getId() {
        return id;
    }
    
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getBit() {
        return bit;
    }

    public void setBit(Integer bit) {
        this.bit = bit;
    }
    
    /**
     * Matches a printf floating conversion; a Double script result is truncated to int unless
     * description contains a match.
     */
    private static final Pattern floatMatch = Pattern.compile("%(\\d+\\$)?(\\(|-|#|\\+|\\s|0|,)?(\\d+)?(\\.\\d+)?(e|E|f|g|G|a|A)");
    
    public String getDescription(Base parent, BaseRegister register) {
        if (descriptionScript != null) {
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName("JavaScript");
            
            String script = "try{load(\"nashorn:mozilla_compat.js\");} catch(e){}; \nfunction tx($1,$2){" + descriptionScript + "}";
            
            try {                
                engine.eval(script);
                Invocable inv = (Invocable) engine;
                // Parent arrives as $1 and register as $2, and either may be null.
                Object res = inv.invokeFunction("tx", parent, register);    
                
                // if we have a fractional number and the format string is not a floating format,
                //    it is likely that the number was defined to be a float, so change it
                //    to be an integer
                if (res instanceof Double && !floatMatch.matcher(this.description).find()) {
                    Double r = (Double)res;
                    // For example "%d ms" with 12.9 gives "12 ms", since intValue drops the
                    // fraction.
                    return String.format(this.description, r.intValue());
                }
                else
                    return String.format(this.description, res);
            } catch (ScriptException ex) {
                // Errors are logged and fall through to return the unformatted description.
                Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
            } catch (NoSuchMethodException ex) {
                Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
            }            
        }
        
        return description;
    }
    
    public String getDescription() {
        return description;
    }

    public String getDescriptionScript() {
        return this.descriptionScript;
    }

    public void setDescriptionScript(String descriptionScript) {
        this.descriptionScript = descriptionScript;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public String getUseChecks() {
        return useChecks;
    }

    public void setUseChecks(String useChecks) {
        this.useChecks = useChecks;
    }
    
    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
    
    public Long getValue() {
        Long value = null;
        try {
	    // Any type other than valuebit, compared ignoring case, reads the number from id: a
	    // trailing b means binary, a trailing h hexadecimal, otherwise decimal; "101b" gives 5,
	    // "1Fh" gives 31 and "12" gives 12.
	    if (!"valuebit".equalsIgnoreCase(type)) {
        	    // Suffix checks are case-sensitive, so an id like "1FH" goes to the decimal parse,
        	    // fails and leaves the value null.
        	    if (id.endsWith("b"))
        	        value = Long.parseLong(StringUtils.getLeft(id, id.length() - 1), 2);
        	    else if (id.endsWith("h"))
        	        value = Long.parseLong(StringUtils.getLeft(id, id.length() - 1), 16);
        	    else
        		value = Long.parseLong(id, 10);
	    } else {
		/* If we have a valuebit style item, the value is 2^bit */
		Double dValue = Math.pow(2, bit);
		// With bit 3, Math.pow gives 8.0 and the value becomes 8.
		value = dValue.longValue();
	    }
        } catch (Exception e) {
        
        }
        // Null when parsing fails or bit is unset, since every exception is swallowed above.
        return value;
    }

    public String getShow() {
        return show;
    }
    
    public void setShow(String show) {
        this.show = show;
    }
    
}
