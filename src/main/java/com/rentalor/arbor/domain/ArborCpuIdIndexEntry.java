/*
 * Index entry that adds processor, model and family match values to a file path and name. Each
 * setter turns a null, empty or "*" value into a regular-expression wildcard, so each stored value
 * is either the given text or a pattern that accepts any value of that kind.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;

public class ArborCpuIdIndexEntry 
extends ArborIndexEntry
implements Serializable 
{
  private static final long serialVersionUID = 8048808879027698306L;
  protected String proc_;
  protected String model_;
  protected String family_;

  /*
   * constructor
   */
  public ArborCpuIdIndexEntry()
  {
    // Starts with an empty file path and name; proc, model and family stay null until their
    // setters run.
    this("", "");
  }
  public ArborCpuIdIndexEntry(String filePath, String fileName) 
  {
    super(filePath, fileName);
  }
  public String getProc() { return proc_;}
  public void setProc(String proc)
  {
    // A null, empty or "*" value becomes "(.)*", which matches any text.
    this.proc_ = Validator.isNullOrEmpty(proc) || "*".equalsIgnoreCase(proc) 
        ? "(.)*" : proc;
  }
  
  public String getModel() { return model_; }
  public void setModel(String model)
  {
    // The wildcard "[0-9A-Fa-f]*h" matches hex digits followed by a trailing h, such as "0Ah".
    this.model_ = Validator.isNullOrEmpty(model) || "*".equalsIgnoreCase(model) 
        ? "[0-9A-Fa-f]*h" : model;
  }
  
  public String getFamily() { return family_; }
  public void setFamily(String family)
  {
    // Uses the same hex-digits-then-h wildcard as the model setter.
    this.family_ = Validator.isNullOrEmpty(family) || "*".equalsIgnoreCase(family)
        ? "[0-9A-Fa-f]*h" : family;
  }

  @Override
  public String toString() 
  {
    StringBuilder buf = new StringBuilder();
    buf.append("filePath = ").append(getFilePath()).append(": ");
    buf.append("fileName = ").append(getFileName()).append(": ");
    buf.append("proc = ").append(getProc()).append(": ");
    buf.append("model = ").append(getModel()).append(" :");
    buf.append("family = ").append(getFamily());
    return buf.toString();
  }
}
