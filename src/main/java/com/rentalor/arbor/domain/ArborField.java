/*
 * Describes one field, spanning start to stop, with display attributes and a list of values. Its
 * main job is turning a raw field value into text. The description is a String.format template,
 * and an optional JavaScript snippet can transform the value before it is formatted.
 * isLeftHandSide and isRightHandSide test the "n" and "(n-1)" labels against a given position.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UnknownFormatConversionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ArborField implements Serializable {

   protected String name;
   protected Integer start;
   protected Integer stop;
   private String description; // string to String.format to produce the description
   protected String type;
   protected Integer defaultValue;
   protected String footer;
   protected String useChecks;
   /**
    * Defaults to "right" until setNibbleBoundaries is called.
    */
   protected String nibbleBoundaries = "right";
   protected String labelStart;
   protected String labelStop;
   protected String descriptionScript;
   protected String hardwire;

   protected List<ArborValue> values = new ArrayList<ArborValue>();

   public ArborField(Integer start, Integer stop) {
      this.start = start;
      this.stop = stop;
   }

   public void addValue(ArborValue value) {
      values.add(value);
   }

   public Integer getStart() {
      return start;
   }

   public Integer getStop() {
      return stop;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   // matches a floating point format specifier
   private final static Pattern floatMatch = Pattern
         .compile("%(\\d+\\$)?(\\(|-|#|\\+|\\s|0|,)?(\\d+)?(\\.\\d+)?(e|E|f|g|G|a|A)");

   /**
    * Returns the raw template unformatted when fieldValue does not parse as a decimal long, for
    * example "0x1F" or null. Otherwise the parsed value is formatted into the template, after
    * first passing through descriptionScript when one is set.
    */
   public String getDescription(String fieldValue, Base parent, BaseRegister register) {

      Long value;
      try {
         value = Long.parseLong(fieldValue);
      } catch (Throwable t) {
         return description;
      }
      if (descriptionScript != null) {
         // A new engine is created and the script evaluated on every call, so no script state
         // carries over between calls.
         ScriptEngineManager manager = new ScriptEngineManager();
         ScriptEngine engine = manager.getEngineByName("JavaScript");
         // Wraps the script body in function tx($1,$2,$3), where $1 is the field value coerced to
         // a number by "* 1", $2 is the parent and $3 is the register. The compatibility load is
         // attempted and any error from it is ignored.
         String script = "try{load(\"nashorn:mozilla_compat.js\");} catch(e){}; \n"
               + "function tx($1,$2,$3){ $1 = $1 * 1; " + descriptionScript + "}";
         try {
            // Evaluate script
            engine.eval(script);
            Invocable inv = (Invocable) engine;
            // invoke the global function named "tx"
            Object res = inv.invokeFunction("tx", value,
                  parent, register);
            // When the script result is a Double and the template has no floating-point conversion
            // such as "%.2f", the result is truncated to int so that "%d" can format it; for
            // example, 2.9 becomes 2.
            if (res instanceof Double && !floatMatch.matcher(description).find()) {
               Double r = (Double) res;
               return String.format(description, r.intValue());
            }
            // Any other result, including a Double whose template has a float conversion, is
            // passed to the template unchanged.
            return String.format(description, res);
         } catch (ScriptException ex) {
            // Script errors are only logged; execution then falls through and formats the
            // untransformed value below.
            Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
         } catch (NoSuchMethodException ex) {
            Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
      // Only UnknownFormatConversionException is logged before being rethrown; other formatting
      // exceptions propagate without being logged.
      try {
         return String.format(description, value);
      } catch (UnknownFormatConversionException ufcx) {
         Logger.getLogger(ArborValue.class.getName()).log(Level.SEVERE, null, ufcx);
         throw ufcx;
      }

   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setDescriptionScript(String descriptionScript) {
      this.descriptionScript = descriptionScript;
   }

   public String getDescriptionScript() {
      return this.descriptionScript;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Integer getDefaultValue() {
      return defaultValue;

   }

   public void setDefaultValue(Integer defaultValue) {
      this.defaultValue = defaultValue;
   }

   public String getFooter() {
      return footer;
   }

   public void setFooter(String footer) {
      this.footer = footer;
   }

   public String getNibbleBoundaries() {
      return nibbleBoundaries;
   }

   public void setNibbleBoundaries(String nibbleBoundaries) {
      this.nibbleBoundaries = nibbleBoundaries;
   }

   public String getLabelStart() {
      return labelStart;
   }

   public void setLabelStart(String labelStart) {
      this.labelStart = labelStart;
   }

   public String getLabelStop() {
      return labelStop;
   }

   public void setLabelStop(String labelStop) {
      this.labelStop = labelStop;
   }

   public String getHardwire() {
      return hardwire;
   }

   public void setHardwire(String hardwire) {
      this.hardwire = hardwire;
   }

   public List<ArborValue> getValues() {
      return values;
   }

   /**
    * True only when labelStop is "(n-1)", in any letter case, and the field starts at n; start
    * must be non-null.
    */
   public Boolean isRightHandSide(Integer n) {
      return "(n-1)".equalsIgnoreCase(labelStop) && start.equals(n);
   }

   /**
    * True only when labelStart is "n", in any letter case, and the field stops at n; stop must be
    * non-null.
    */
   public Boolean isLeftHandSide(Integer n) {
      return "n".equalsIgnoreCase(labelStart) && stop.equals(n);
   }

   public String getUseChecks() {
      return useChecks;
   }

   public void setUseChecks(String useChecks) {
      this.useChecks = useChecks;
   }

   /**
    * Replaces the list reference, so later addValue calls write into the list passed in.
    */
   public void setValues(List<ArborValue> values) {
      this.values = values;
   }

   @Override
   public String toString() {
      return "ArborField [name=" + name + ", start=" + start + ", stop=" + stop
            + ", description=" + description + ", type=" + type + ", defaultValue="
            + defaultValue + ", footer=" + footer + ", useChecks=" + useChecks
            + ", nibbleBoundaries=" + nibbleBoundaries + ", labelStart=" + labelStart
            + ", labelStop=" + labelStop + ", hardwire=" + hardwire + ", values=" + values
            + "]";
   }

}
