/*
 * Collects the MSRRegister entries read for one processor, in the order addRegister receives them.
 * It also carries the CPU count and the processor, family and model strings that describe where
 * they were read.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MSR extends DecodeDriven implements Serializable
  {
    /**
     * Starts empty, and getRegisters hands out this same list, so changes made through it reach
     * this object.
     */
    protected List<MSRRegister> registers = new ArrayList<MSRRegister>();
    protected Integer cpuCount;
    protected String proc;
    protected String family;
    protected String model;

    public List<MSRRegister> getRegisters()
      {
        return registers;
      }

    public void addRegister(MSRRegister reg)
      {
        this.registers.add(reg);
      }
    
    public Integer getCpuCount()
      {
        return cpuCount;
      }

    public void setCpuCount(Integer cpuCount)
      {
        this.cpuCount = cpuCount;
      }

    public String getProc() { return proc; }
    public void setProc(String proc){ this.proc = proc; }
    public String getFamily() { return family; }
    public void setFamily(String family) { this.family = family; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }

  }
