/*
 * Holds one finding of a check run: where it was found (bdf, address, register start and field
 * start), which rule produced it, how severe it is, and the title and description for the report.
 * Severity arrives as a string and is converted to the nested ErrorSeverity enum. getKey builds a
 * location key from the location fields on first use and keeps it. Instances are serializable data
 * carriers filled through setters.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class ArborCheckResult implements Serializable {

/**
 * Each constant carries the lower-case text that fromString matches; none carries the empty
 * string, so it also serves as the fallback.
 */
public static enum ErrorSeverity {
      none(""), warning("warning"), illegal("illegal"), ok("ok");

      private String text;

      ErrorSeverity(String text) {
         this.text = text;
      }

      public String getText() {
         return this.text;
      }

      /**
       * Compares text with each constant's text, ignoring case, in declaration order, so "Warning"
       * gives warning. Null, or text that matches no constant, gives none; the empty string gives
       * none through none's own text.
       */
      public static ErrorSeverity fromString(String text) {
         if (text != null) {
            for (ErrorSeverity b : ErrorSeverity.values()) {
               if (text.equalsIgnoreCase(b.text)) {
                  return b;
               }
            }
         }
         return none;
      }
   }

   /**
    * Candidate values for type; ArborCheckResults.getResults(String) compares them with type,
    * ignoring case.
    */
   public static String TYPE_PCI = "pci"; // PCI device
   public static String TYPE_MEMORY = "memory";
   public static String TYPE_NVME = "nvme"; // PCI device
   public static String TYPE_AHCI = "ahci"; // PCI device
   public static String TYPE_XHCI = "xhci"; // PCI device
   public static String TYPE_IO = "io"; // Legacy device
   protected String type;
   protected String bdf;  // pci bdf
   protected String regStart;
   protected String regStop;
   protected String fieldStart;  // field start
   protected ErrorSeverity severity; // the severity of the check
   protected String address; // the address of the problem
   protected String checkRuleType;
   protected String checkRuleName;
   protected String checkRuleFile;
   protected String title; // the title for the report
   protected String description; // what the results mean
   protected String key;
   protected String id;
   protected Long value;
   public String getType() {
      return type;
   }
   public void setType(String type) {
      this.type = type;
   }
   
   public String getBdf() {
      return bdf;
   }
   public void setBdf(String bdf) {
      this.bdf = bdf;
   }
   public String getRegStart() {
      return regStart;
   }
   public void setRegStart(String regStart) {
      this.regStart = regStart;
   }
   public String getRegStop() {
      return regStop;
   }
   public void setRegStop(String regStop) {
      this.regStop = regStop;
   }
   public String getFieldStart() {
      return fieldStart;
   }
   public void setFieldStart(String fieldStart) {
      this.fieldStart = fieldStart;
   }
   public ErrorSeverity getSeverity() {
      return severity;
   }
   /**
    * Stores the parsed enum rather than the string, so a null or unrecognised severity becomes
    * ErrorSeverity.none.
    */
   public void setSeverity(String severity) {
      this.severity = ErrorSeverity.fromString(severity);
   }
   public String getAddress() {
      return address;
   }
   public void setAddress(String address) {
      this.address = address;
   }
   public String getCheckRuleType() {
      return checkRuleType;
   }
   public void setCheckRuleType(String checkRuleType) {
      this.checkRuleType = checkRuleType;
   }
   public String getCheckRuleName() {
      return checkRuleName;
   }
   public void setCheckRuleName(String checkRuleName) {
      this.checkRuleName = checkRuleName;
   }
   public String getCheckRuleFile() {
      return checkRuleFile;
   }
   public void setCheckRuleFile(String checkRuleFile) {
      this.checkRuleFile = checkRuleFile;
   }
   
   public String getTitle() {
      return title;
   }
   public void setTitle(String title) {
      this.title = title;
   }
   public String getDescription() {
      return description;
   }
   public void setDescription(String description) {
      this.description = description;
   }
   public Long getValue() {
      return value;
   }
   public void setValue(Long value) {
      this.value = value;
   }
   public void setKey(String key) {
      this.key = key;
   }
   /**
    * Builds the key from the location fields on the first call and stores it. Once stored, later
    * changes to bdf, address, regStart or fieldStart do not change the result unless setKey
    * replaces it.
    */
   public String getKey() {
      if (key != null) {
         return key;
      }
      key = createKey(bdf, address, regStart, fieldStart, value);
      return key;
   }
   /**
    * Joins bdf, address, register start and field start with "*" separators and writes nothing for
    * a null part, so all three separators always appear. For example, bdf "00:02.0", no address,
    * regStart "10h" and fieldStart "3" give "00:02.0**10h*3".
    */
   public static String createKey(String bdf, String memoryAddress,
         String regStart, String fieldStart, Long value) {
      
      StringBuilder key = new StringBuilder();
      if (bdf != null) {
         key.append(bdf);
      }
      key.append("*");
      if (memoryAddress != null) {
         key.append(memoryAddress);
      }
      key.append("*");
      if (regStart != null) {
         key.append(regStart);
      }
      key.append("*");
      if (fieldStart != null) {
         key.append(fieldStart);
      }

      return key.toString();
   }
   public String getId() {
      return id;
   }
   public void setId(String id) {
      this.id = id;
   }

   
}
