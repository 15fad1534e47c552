/*
 * Holds the values read from one MSR address across several CPUs. Each addCpuData call appends one
 * low and one high word, so the position in the two buffers is the CPU index that getDataLow and
 * getDataHigh take. The register also carries an error severity, a display alert and formatted hex
 * strings that other code adds. MSRAddressComparator orders registers by address.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MSRRegister extends BaseRegister implements Serializable
  {
    public MSRRegister(Long address)
      {
        super();
        this.address = address;
        // The lists are created here so that addCpuData and addFormatedHexData work without a
        // setter being called first.
        this.formatedHexData = new ArrayList<String>();
        this.dataLowBuffer = new ArrayList<Long>();
        this.dataHighBuffer = new ArrayList<Long>();
      }

    /**
     * Set the CPU Register data for each CPU. Add this data to the lowBuffer and highBuffer lists
     * 
     * @param dataLow
     * @param dataHigh
     */
    public void addCpuData(long dataLow, long dataHigh)
      {
        // Both buffers grow together, so index k in each refers to the same CPU, namely the k-th
        // call.
        dataLowBuffer.add(dataLow);
        dataHighBuffer.add(dataHigh);
      }

    protected Long address;

    protected ArborCheckResult.ErrorSeverity error;
    /**
     * Starts as an empty string rather than null.
     */
    protected String displayAlert = "";

    protected List<String> formatedHexData;

    protected List<Long> dataLowBuffer;
    protected List<Long> dataHighBuffer;

    public Long getAddress()
      {
        return address;
      }

    public Long getDataLow(int cpuId)
      {
        // A cpuId that is negative or past the number of CPUs added gives null rather than an
        // exception.
        if (cpuId < dataLowBuffer.size() && cpuId >= 0)
          return dataLowBuffer.get(cpuId);
        return null;
      }

    public Long getDataHigh(int cpuId)
      {
        if (cpuId < dataHighBuffer.size() && cpuId >= 0)
          return dataHighBuffer.get(cpuId);
        return null;
      }

    public List<Long> getDataLowBuffer()
      {
        return dataLowBuffer;
      }

    /**
     * Replacing one buffer alone can leave the low and high lists with different lengths, after
     * which getDataLow and getDataHigh disagree on which CPU ids exist.
     */
    public void setDataLowBuffer(List<Long> dataLowBuffer)
      {
        this.dataLowBuffer = dataLowBuffer;
      }

    public List<Long> getDataHighBuffer()
      {
        return dataHighBuffer;
      }

    public void setDataHighBuffer(List<Long> dataHighBuffer)
      {
        this.dataHighBuffer = dataHighBuffer;
      }

    public void setAddress(Long address)
      {
        this.address = address;
      }

    /**
     * @return the error
     */
    public ArborCheckResult.ErrorSeverity getError()
      {
        return error;
      }

    /**
     * @param error the error to set
     */
    public void setError(ArborCheckResult.ErrorSeverity error)
      {
        this.error = error;
      }

    /**
     * @return the formatedHexData
     */
    public List<String> getFormatedHexData()
      {
        return formatedHexData;
      }

    /**
     * @param formatedHexData the formatedHexData to set
     */
    public void setFormatedHexData(List<String> formatedHexData)
      {
        this.formatedHexData = formatedHexData;
      }

    /**
     * @param formatedHexData the formatedHexData to add
     */
    public void addFormatedHexData(String formatedHexData)
      {
        this.formatedHexData.add(formatedHexData);
      }

    /**
     * Orders registers by ascending numeric address, for sorting register lists.
     */
    public static Comparator<MSRRegister> MSRAddressComparator = new Comparator<MSRRegister>()
      {
        public int compare(MSRRegister msr1, MSRRegister msr2)
          {
            return msr1.getAddress().compareTo(msr2.getAddress());
          }
      };

    public String getDisplayAlert()
      {
        return displayAlert;
      }

    public void setDisplayAlert(String displayAlert)
      {
        this.displayAlert = displayAlert;
      }
  }
