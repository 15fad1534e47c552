/*
 * Holds per-processor CPUID results; the proc, family and model accessors report only the first
 * processor and return an empty string when the list is empty.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CpuId extends DecodeDriven implements Serializable {
  protected List<CpuIdProcessor> processors = new ArrayList<CpuIdProcessor>();

  public Integer getCpuCount() {
  	return processors.size();
  }

  public String getProc() {
    if (processors.size()> 0) {
      return processors.get(0).getProc();
    }
    return "";    
  }

  public String getFamily() {
    if (processors.size()> 0) {
      return processors.get(0).getFamily();
    }
    return "";    
  }

  public String getModel() {
    if (processors.size()> 0) {
      return processors.get(0).getModel();
    }
    return "";    
  }

  public List<CpuIdProcessor> getProcessors() {
  	return processors;  
  }

  /**
   * Stores the given list reference itself, so later addProcessor calls add to the caller's list.
   */
  public void setProcessors(List<CpuIdProcessor> processors) {
  	this.processors = processors;
  }

  public void addProcessor(CpuIdProcessor processor) {
  	this.processors.add(processor);
  }
}
