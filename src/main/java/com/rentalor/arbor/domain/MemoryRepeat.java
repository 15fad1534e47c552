package com.rentalor.arbor.domain;

import java.io.Serializable;

/**
 * Links a MemoryIO block to the decode, display group, script and type used when the block
 * repeats.
 */
public class MemoryRepeat implements Serializable
  {
    private static final long serialVersionUID = 1L;

    protected String decodeId;
    protected String displayGroup;
    protected String scriptId;
    protected String type;
    protected MemoryIO memory;

    /**
     * @return the decodeId
     */
    public String getDecodeId()
      {
        return decodeId;
      }
    /**
     * @param decodeId the decodeId to set
     */
    public void setDecodeId(String decodeId)
      {
        this.decodeId = decodeId;
      }
    /**
     * @return the displayGroup
     */
    public String getDisplayGroup()
      {
        return displayGroup;
      }
    /**
     * @param displayGroup the displayGroup to set
     */
    public void setDisplayGroup(String displayGroup)
      {
        this.displayGroup = displayGroup;
      }
    /**
     * @return the scriptId
     */
    public String getScriptId()
      {
        return scriptId;
      }
    /**
     * @param scriptId the scriptId to set
     */
    public void setScriptId(String scriptId)
      {
        this.scriptId = scriptId;
      }
    /**
     * @return the type
     */
    public String getType()
      {
        return type;
      }
    /**
     * @param type the type to set
     */
    public void setType(String type)
      {
        this.type = type;
      }
    /**
     * @return the memory
     */
    public MemoryIO getMemory()
      {
        return memory;
      }
    /**
     * @param memory the memory to set
     */
    public void setMemory(MemoryIO memory)
      {
        this.memory = memory;
      }

  }
