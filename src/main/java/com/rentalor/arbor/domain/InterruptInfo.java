/*
 * Models the interrupt setup of one PCI device: a legacy interrupt pin and line, MSI, and MSI-X.
 * It turns raw numeric register values into display labels. Lookup tables are indexed by those raw
 * values, and the label getters pick an entry or fall back to "Not Used", "Disabled" or
 * "Reserved". The two view methods feed on those labels to build short HTML fragments: cellView
 * for a compact table cell and hoverView for a tooltip. Each view adds a section only when the
 * label getters report that the feature is in use.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.utils.ArborPciTool;

import java.io.Serializable;
import java.util.List;

import org.apache.velocity.VelocityContext;

public class InterruptInfo implements Serializable
  {
    /**
     * Indexed directly by the raw interrupt pin value, so 0 means no pin and 1 to 4 give the pin
     * letters.
     */
    String[] legacyCodes = new String[] {"Not Used", "INTA", "INTB", "INTC", "INTD"};
    /**
     * Indexed by the raw MSI or MSI-X enable value (0 or 1); getMsiEnabled, getMsixEnabled and the
     * status getters all test the bound before indexing.
     */
    String[] enableCodes = new String[] {"Not Enabled", "Enabled"};
    /**
     * Encoded message count n maps to 2^n messages as text; for example index 3 gives "8".
     */
    String[] msiMessages = new String[] {"1", "2", "4", "8", "16", "32"};

    /**
     * The raw values stay boxed so that the setters can accept them unset; the getters below unbox
     * most of them without a null check.
     */
    protected Long intPin;
    protected Long intDisable;
    protected Long intLine;

    protected Long msiEnable;
    protected Long msiRequestedCount;
    protected Long msiEnabledCount;
    protected String msiAddress;
    protected String msiData;
    protected Long msixEnable;
    protected Long msixTableSize;
    protected List<String> msixAddress;
    protected List<String> msixData;

    public String getLegacy()
      {
        // The checks run in order: pin 0 is reported as unused before the disable bit is looked
        // at, so a pin of 0 with disable set still reads "Not Used".
        if (this.intPin == 0) return "Not Used";
        // Compares by value through unboxing, so any Long holding 1 counts as disabled.
        if (this.intPin > 0 && this.intDisable == 1) return "Disabled";

        // For example, pin 2 with disable 0 returns legacyCodes[2], "INTB"; pins 5 and above
        // return "Reserved".
        if (this.intPin <= 4)
            return legacyCodes[this.intPin.intValue()];
        else
            return "Reserved";// reserved
      }

    public String getMsiEnabled()
      {
        // Unlike getMsiStatus, an unset or out-of-range value gives "Not Used" rather than null,
        // so callers can call equalsIgnoreCase on the result directly.
        if (msiEnable != null && msiEnable.intValue() < enableCodes.length)
            return enableCodes[msiEnable.intValue()];
        else
            return "Not Used";
      }
    
    public String getMsixEnabled()
    {
      if (msixEnable != null && msixEnable.intValue() < enableCodes.length)
          return enableCodes[msixEnable.intValue()];
      else
          return "Not Used";
    }

    /**
     * @return the intPin
     */
    public Long getIntPin()
      {
        return intPin;
      }

    /**
     * @param intPin the intPin to set
     */
    public void setIntPin(Long intPin)
      {
        this.intPin = intPin;
      }

    /**
     * @return the intLine
     */
    public Long getIntLine()
      {
        return intLine;
      }

    /**
     * @param intLine the intLine to set
     */
    public void setIntLine(Long intLine)
      {
        this.intLine = intLine;
      }

    /**
     * @return the intDisable
     */
    public Long getIntDisable()
      {
        return intDisable;
      }

    /**
     * @param intDisable the intDisable to set
     */
    public void setIntDisable(Long intDisable)
      {
        this.intDisable = intDisable;
      }

    /**
     * @return the msiEnable
     */
    public Long getMsiEnable()
      {
        return msiEnable;
      }

    /**
     * @param msiEnable the msiEnable to set
     */
    public void setMsiEnable(Long msiEnable)
      {
        this.msiEnable = msiEnable;
      }

    /**
     * @return the msiRequestedCount
     */
    public String getMsiRequestedCount()
      {
        
        // Values of 6 or more fall outside msiMessages and read "Reserved"; for example, 5 gives
        // "32".
        if (msiRequestedCount.intValue() < msiMessages.length)
            return msiMessages[msiRequestedCount.intValue()];
        else
            return "Reserved";
      }

    /**
     * @param msiRequestedCount the msiRequestedCount to set
     */
    public void setMsiRequestedCount(Long msiRequestedCount)
      {
        this.msiRequestedCount = msiRequestedCount;
      }

    /**
     * @return the msiEnabledCount
     */
    public String getMsiEnabledCount()
      {
        
        // Uses the same encoding as the requested count, so an enabled count of 0 reads "1".
        if (msiEnabledCount.intValue() < msiMessages.length)
            return msiMessages[msiEnabledCount.intValue()];
        else
            return "Reserved";
      }

    /**
     * @param msiEnabledCount the msiEnabledCount to set
     */
    public void setMsiEnabledCount(Long msiEnabledCount)
      {
        this.msiEnabledCount = msiEnabledCount;
      }

    /**
     * @return the msiStatus
     */
    public String getMsiStatus()
      {
    // Same lookup as getMsiEnabled, but returns null when MSI is unset or out of range, so a
    // caller can tell "absent" apart from "Not Enabled".
    if (getMsiEnable() != null && getMsiEnable().intValue() < enableCodes.length)
        return this.enableCodes[getMsiEnable().intValue()];
    else
        return null;
      }

    public String getMsixStatus()
    {
      if (getMsixEnable() != null && getMsixEnable().intValue() < enableCodes.length)
          return enableCodes[getMsixEnable().intValue()];
      else
          return null;
    }

    /**
     * @return the msiAddress
     */
    public String getMsiAddress()
      {
        return msiAddress;
      }

    /**
     * @param msiAddress the msiAddress to set
     */
    public void setMsiAddress(String msiAddress)
      {
        this.msiAddress = msiAddress;
      }

    /**
     * @return the msiData
     */
    public String getMsiData()
      {
        return msiData;
      }

    /**
     * @param msiData the msiData to set
     */
    public void setMsiData(String msiData)
      {
        this.msiData = msiData;
      }

    /**
     * @return the msixEnable
     */
    public Long getMsixEnable()
      {
        return msixEnable;
      }

    /**
     * @param msixEnable the msixEnable to set
     */
    public void setMsixEnable(Long msixEnable)
      {
        this.msixEnable = msixEnable;
      }

    /**
     * @return the msixTableSize
     */
    public Long getMsixTableSize()
      {
        return msixTableSize;
      }

    /**
     * @param msixTableSize the msixTableSize to set
     */
    public void setMsixTableSize(Long msixTableSize)
      {
        this.msixTableSize = msixTableSize;
      }
    
    public List<String> getMsixAddress()
    {
      return msixAddress;
    }
    
    public List<String> getMsixData()
    {
      return msixData;
    }


    public String cellView()
      {
        StringBuilder html = new StringBuilder();
        // The tool is built on a fresh, empty Velocity context only so that its chopLeadingZeroes
        // helper can be used for the MSI address.
        ArborPciTool pciTool = new ArborPciTool(new VelocityContext());

        if (!this.getLegacy().equalsIgnoreCase("disabled") && !this.getLegacy().equalsIgnoreCase("not used"))
          {
            html.append("Legacy: ").append(getLegacy()).append(" (IRQ").append(getIntLine()).append(")").append("<br/>");
          }

        if (this.getMsiEnabled().equalsIgnoreCase("enabled"))
          {
            // Shows the enabled count first and the requested count in parentheses; for example,
            // "MSI: 1 (4)".
            html.append("MSI: ").append(getMsiEnabledCount()).append(" (").append(getMsiRequestedCount()).append(")<br/>");
            html.append("MSI Addr: ").append(pciTool.chopLeadingZeroes(getMsiAddress())).append("h</br>");
            html.append("MSI Data: ").append(getMsiData()).append("h</br>");
          }

        if (this.getMsixEnabled().equalsIgnoreCase("enabled"))
          {
            html.append("MSI-X: ").append(getMsixTableSize()).append("</br>");
          }

        return html.toString();
      }

    public String hoverView()
      {
        // Any exception from the label getters, such as one raised while unboxing an unset field,
        // makes the tooltip an empty string instead of a partial fragment.
        try
          {
            StringBuilder html = new StringBuilder();

            if (!this.getLegacy().equalsIgnoreCase("disabled") && !this.getLegacy().equalsIgnoreCase("not used"))
              {
                html.append("IntPin: ").append(getLegacy()).append("<br/>");
                html.append("IntLine: IRQ").append(getIntLine()).append("<br/>");
              }

            if (this.getMsiEnabled().equalsIgnoreCase("enabled"))
              {
                html.append("MSI # Enabled: ").append(getMsiEnabledCount()).append("<br/>");
                html.append("MSI # Requested: ").append(getMsiRequestedCount()).append("<br/>");
              }

            if (this.getMsixEnabled().equalsIgnoreCase("enabled"))
              {
                html.append("MSI-X Table Size: ").append(getMsixTableSize()).append("</br>");
              }

            return html.toString();
          }
        catch (Exception ex)
          {
            return "";
          }
      }

  }
