/*
 * Describes one scanned memory or I/O region: its names, scan parameters, decode settings and the
 * byte ranges that were read. getRegisters assembles a little-endian value from the bytes of
 * whichever range covers the requested offsets, and getField, getRegisterAndField and the hex
 * getters build on that value. setSeverity keeps the worst severity reported so far and counts
 * every report. When repeat is set, getId appends the ordinal so that repeated instances get
 * distinct ids.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.VelocityContext;

public class MemoryIO extends Base implements Serializable
  {

    protected String id;
    protected ArborIndexEntry arborIndexEntry;
    protected Boolean isContiguous = false;
    protected String name;
    protected String sysName;
    protected String description;
    protected String sysDescription;
    protected String scanAddress;
    protected Integer scanPort;
    protected Integer scanBytes;
    protected String scanType;
    protected String scanSubType;
    protected String decodeId;
    protected String displayGroup;
    protected Boolean repeat = false;
    
    protected Long timestamp;
    protected DecodeDescriptor descriptor;
    protected List<MemoryIORange> ranges = new ArrayList<MemoryIORange>();

    protected List<RegisterRepeat> repeats = new ArrayList<RegisterRepeat>();

    /**
     * Starts at none, so the first reported severity above none replaces it.
     */
    protected ArborCheckResult.ErrorSeverity severity = ArborCheckResult.ErrorSeverity.none;

    protected int errorCount;

    protected String ordinal;
    
    public String getSeverity()
      {
        return this.severity.getText();
      }

    /**
     * @param severity the severity to set
     */
    public void setSeverity(ArborCheckResult.ErrorSeverity severity)
      {
        // Enum compareTo follows declaration order, so only a later-declared, higher severity
        // replaces the stored one; the count rises on every call, even when the severity stays the
        // same.
        if (severity.compareTo(this.severity) > 0) this.severity = severity;
        this.errorCount++;
      }

    public int getErrorCount()
      {
        return errorCount;
      }

    public void setErrorCount(int errorCount)
      {
        this.errorCount = errorCount;
      }

    public String getId()
      {
        // For example, id "x" with ordinal "2" gives "x2" when repeat is true and plain "x"
        // otherwise.
        if (repeat)
            return id+ordinal;
        else
            return id;
      }

    public void setId(String id)
      {
        this.id = id;
      }

    public String getSafeId()
      {
        // Works from the raw id without the ordinal and turns every ':', '!' and '.' into '_'.
        return id.replace(":", "_").replace("!", "_").replace(".", "_");
      }

    public ArborIndexEntry getArborIndexEntry()
      {
        return arborIndexEntry;
      }
    public void setArborIndexEntry(ArborIndexEntry arborIndexEntry)
      {
        this.arborIndexEntry = arborIndexEntry;
      }
    
    public String getName()
      {
        return name;
      }

    public void setName(String name)
      {
        this.name = name;
      }

    public String getSysName()
      {
        return sysName;
      }

    public void setSysName(String sysName)
      {
        this.sysName = sysName;
      }

    public String getDescription()
      {
        return description;
      }

    public void setDescription(String description)
      {
        this.description = description;
      }

    public String getScanAddress()
      {
        return scanAddress;
      }
    
    public void setScanAddress(String scanAddress)
      {
        this.scanAddress = scanAddress;
      }
    
    public Integer getScanPort()
      {
        return scanPort;
      }

    public void setScanPort(Integer scanPort)
      {
        this.scanPort = scanPort;
      }

    public Integer getScanBytes()
      {
        return scanBytes;
      }

    public void setScanBytes(Integer scanBytes)
      {
        this.scanBytes = scanBytes;
      }

    public String getScanType()
      {
        return scanType;
      }

    public void setScanType(String scanType)
      {
        this.scanType = scanType;
      }

    public String getScanSubType()
      {
        return scanSubType;
      }

    public void setScanSubType(String scanSubType)
      {
        this.scanSubType = scanSubType;
      }

    public String getSysDescription()
      {
        return sysDescription;
      }

    public void setSysDescription(String sysDescription)
      {
        this.sysDescription = sysDescription;
      }

    public Long getTimestamp()
      {
        return timestamp;
      }

    public void setTimestamp(Long timestamp)
      {
        this.timestamp = timestamp;
      }

    public Boolean getContiguous()
      {
        return isContiguous;
      }
    
    public void setContiguous(Boolean contiguous)
      {
        isContiguous = contiguous;
      }
    
    public List<MemoryIORange> getRanges()
      {
        return ranges;
      }

    public void setRanges(List<MemoryIORange> ranges)
      {
        this.ranges = ranges;
      }

    public void addRange(MemoryIORange range)
      {
        ranges.add(range);
      }

    public DecodeDescriptor getDescriptor()
      {
        return descriptor;
      }

    public void setDescriptor(DecodeDescriptor descriptor)
      {
        this.descriptor = descriptor;
      }

    public String getDecodeId()
      {
        return decodeId;
      }

    public void setDecodeId(String decodeId)
      {
        this.decodeId = decodeId;
      }

    public String getDisplayGroup()
      {
        return displayGroup;
      }

    public void setDisplayGroup(String displayGroup)
      {
        this.displayGroup = displayGroup;
      }

    public void addRegisterRepeat(RegisterRepeat rr)
      {
        this.repeats.add(rr);
      }
    
    public List<RegisterRepeat> getRepeats()
      {
        return repeats;
      }

    public void setRepeats(List<RegisterRepeat> repeats)
      {
        this.repeats = repeats;
      }

    public Boolean getRepeat()
      {
        return repeat;
      }

    public void setRepeat(Boolean repeat)
      {
        this.repeat = repeat;
      }

    public Long getRegisters(int start, int stop)
      {
        // invalid range
        if (stop - start + 1 < 1) return null;

        // One slot per byte offset from start to stop inclusive; the slots stay null until a
        // covering range fills them.
        Short[] registerBytes = new Short[stop - start + 1];

        // check all range objects
        for(MemoryIORange range : this.ranges)
          {
            //If the range contains the register
            if(range.getStart().intValue() <= start && range.getStop().intValue() >= stop)
              {
                // fill registers bytes object
                for (int i = start; i <= stop; i++)
                    registerBytes[i - start] = range.getBuffer().get(i - range.getStart().intValue());
                // The first covering range wins, and any later ranges that also cover the span are
                // ignored.
                break;
              }
          }

        // no register data found
        if (registerBytes[0] == null) return null;

        // calculate long Value of registers
        Long register = 0L;

        // Byte i is placed i*8 bits up, which makes the result little-endian; for example, bytes
        // 0x34 then 0x12 give 0x1234. For spans of up to 8 bytes, the rotation works the same as a
        // left shift.
        for (int i = 0; i < registerBytes.length; i++)
            register += Long.rotateLeft(registerBytes[i].longValue(), i * 8);

        return register;
      }

    public Long getRegisterAndField(Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop)
      {
        // A null register, from a span no range covers, passes through getField and comes back as
        // null.
        Long register =  this.getRegisters(registerStart, registerStop);
        return this.getField(register, fieldStart, fieldStop);
      }

    public String getRegisterHex(Integer start, Integer stop)
      {
        Long register =  this.getRegisters(start, stop);
        ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
        // Two hex digits are requested per byte, so a 4-byte register gives 8 digits; the padding
        // covers the 16 digits of an 8-byte register.
        String hex = arborTool.getHex(register, "0000000000000000", (stop - start + 1) * 2);
        return arborTool.formatRegisterHex(hex);
      }

    public String getRegisterHexType2(Integer start, Integer stop, Long mask)
      {

        Long register =  this.getRegisters(start, stop);
        // The mask is applied only when both it and the register value are present; a null mask
        // leaves the value whole.
        if (mask!=null && register!=null) register = register & mask;
        ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
        // The digit count again follows the span size, at two digits per byte.
        String hex = arborTool.getHex(register, "00000000", (stop - start + 1) * 2);
        return arborTool.formatRegisterHexType2(hex);
      }

    public String getRegisterHexType2(Integer start, Integer stop)
      {
        // Formats the same way as the masked overload, with no mask applied.
        return getRegisterHexType2(start, stop, null);
      }

    protected Long getField(Long register, int start, int stop)
      {
        //invalid range or no register data
        if (stop - start < 0 || register == null) return null;
        // get bitmask range
        Double dMask = Math.pow(2, stop - start + 1);
        // For field bits 4 to 7, the width is 4, so dMask is 16 and the mask becomes 0xF.
        Long mask = dMask.longValue() - 1;
        // shift mask to the mask position
        mask = Long.rotateLeft(mask, start);
        // mask register
        Long field = register & mask;
        // return field
        field = Long.rotateRight(field, start);
        // Continuing that example, the mask rotated left 4 becomes 0xF0; register 0x1234 ANDed
        // with it gives 0x30, and rotating right 4 returns 3.
        return field;
      }
    
    public String getOrdinal()
      {
        return ordinal;
      }

    public void setOrdinal(String ordinal)
      {
        this.ordinal = ordinal;
      }
  }
