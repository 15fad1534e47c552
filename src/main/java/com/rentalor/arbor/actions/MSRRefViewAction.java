/*
 * Struts action for browsing model-specific register references in three separate steps. top lists
 * every indexed processor with its MSR sets. bottom lists one processor's registers, filtered by
 * the chosen set. detail shows a single register by address. bottom and detail share one
 * descriptor lookup, trying each model from getMatchingModels until one yields descriptors.
 * Processor type, family, model, set key and address come in through the setters, and each step
 * logs any exception and returns ERROR.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.dao.ReferenceLoader;
import com.rentalor.arbor.domain.ArborGlossary;
import com.rentalor.arbor.domain.ArborIndexEntry;
import com.rentalor.arbor.domain.ArborProcessorIndexEntry;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.MSRSet;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.utils.ArborBaseTool;
import com.rentalor.arbor.utils.ArborMsrTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

public class MSRRefViewAction extends BaseArborAction{
    private static final long serialVersionUID = 1L;
  
    protected String processorType;
    protected String processorFamily;
    protected String processorModel;
    protected String processorName;
    
    /**
     * Maps a processor name to its MSR sets; top puts a synthetic "ALL MSRs" entry at the head of
     * each list.
     */
    protected Map<String, List<MSRSet>> msrSets;
    protected List<ArborProcessorIndexEntry> processors;
    
    /**
     * Set name chosen in the view. When it is empty or equals "ALL MSRs" in any case, bottom uses
     * the union of all sets.
     */
    protected String msrSetKey;
    
    /**
     * Registers shown by bottom, kept one per address and sorted by the address comparator.
     */
    List<ArborRegister> filteredRegsData;
    
    
    protected String msrId;
    protected Long address;
    protected ArborRegister arborRegister;
    protected ArborGlossary glossary;
    protected ArborMsrTool msrTool;
    
    public String error;



	
	/**
	 * Entry page only; it loads nothing and always returns SUCCESS.
	 */
	public String index() {
        return SUCCESS;
    }

    public String top() {
        try {
            ReferenceLoader rl = new ReferenceLoader();
            this.msrSets = new HashMap<String, List<MSRSet>>();

            this.processors = new ArrayList<ArborProcessorIndexEntry>();

            List<ArborIndexEntry> allProcessors = rl.getProcessors();

            for (ArborIndexEntry entry : allProcessors) {
                // Every index entry is cast to ArborProcessorIndexEntry, so any other entry type
                // throws and top returns ERROR.
                ArborProcessorIndexEntry processorEntry = (ArborProcessorIndexEntry)entry;
                List<MSRSet> processorSets = rl.getMsrSets(processorEntry.getProc(), processorEntry.getFamily(), processorEntry.getModel());
                MSRSet all = new MSRSet();
                all.setName("ALL MSRs");
                // The placeholder set goes in at index 0 so that it is the first choice. Its name
                // is the string that bottom checks for.
                processorSets.add(0, all);
                

                
                
                this.processors.add(processorEntry);

                // The map is keyed by name, so two processors sharing a name keep only the later
                // set list, while processors still holds both entries.
                this.msrSets.put(processorEntry.getName(), processorSets);


            }
        } catch (Exception ex) {
            LOG.error(ExceptionUtils.getStackTrace(ex));
            return ERROR;
        }
        return SUCCESS;
    }

    public String bottom() {
        try {
            List<Long> allFilteredRegAddresses = new ArrayList<Long>();

            ReferenceLoader rl = new ReferenceLoader();
            DecodeLoader dl = new DecodeLoader();
            
            // Models are tried in order and the first non-empty descriptor list wins. If every
            // list is empty, the last empty one is kept. If no models come back, msrDescriptors
            // stays null, the loop below throws, and the method returns ERROR.
            List<String> processorModels = getMatchingModels(this.processorModel);
            List<DecodeDescriptor> msrDescriptors = null;
            for (String model : processorModels) {
            	msrDescriptors = dl.loadMSRDecodeDescriptors(this.processorType, model, this.processorFamily, new Boolean(true), new StringBuffer());
            	if (msrDescriptors.size() > 0) {
            		break;
            	}
            }
            

            // The sets are fetched with the raw model string, not with the expanded models used
            // for descriptors. In the union case each set's addresses are appended, so an address
            // may repeat; repeats are dropped below.
            if (Validator.isNullOrEmpty(this.msrSetKey) || "ALL MSRs".equalsIgnoreCase(this.msrSetKey)) {
                List<MSRSet> sets =  rl.getMsrSets(this.processorType, this.processorFamily, this.processorModel);
                if (sets != null) {
                    for(MSRSet set: sets) {
                    	allFilteredRegAddresses.addAll(set.getAllMSRRegisterRangesAddress());
                    }
                }
            } else {
            	MSRSet msrSet = rl.getMsrSet(this.processorType, this.processorFamily, this.processorModel, this.msrSetKey);
            	// A set name that is not found is reported as "No Data Found" rather than as an
            	// empty list.
            	if(msrSet ==null){
            		error="No Data Found";
            		return ERROR;
            	}
            	allFilteredRegAddresses = msrSet.getAllMSRRegisterRangesAddress();
            }
  
            // The first descriptor that defines an address wins. If descriptors A and B both
            // describe the same address, only A's register is added, because the outer loop runs
            // over descriptors.
            List<Long> addedAddresses = new ArrayList<Long>();
            filteredRegsData = new ArrayList<ArborRegister>();

            for(DecodeDescriptor desc: msrDescriptors) {
            	for (Long address: allFilteredRegAddresses) {
            		if(allFilteredRegAddresses.contains(address)) {
            			ArborRegister existingReg = desc.getArborRegisterByAddress(address);
            			if(existingReg!=null && !addedAddresses.contains(address)) {
                			filteredRegsData.add(existingReg);
                			addedAddresses.add(address);
            			}
            		}
            	}
            }
    	
            // Registers are added in descriptor order, so this sort is what gives the view its
            // address order.
            Collections.sort(filteredRegsData, ArborRegister.ArborAddressComparator);
        } catch (Exception ex) {
        	LOG.error(ExceptionUtils.getStackTrace(ex));
            return ERROR;
        }
        return SUCCESS;
    }

    /**
     * Uses the same model fallback as bottom, then scans descriptors in order.
     */
    public String detail() {
        try {
        	this.msrTool = new ArborMsrTool();
            DecodeLoader dl = new DecodeLoader();
            
            List<String> processorModels = getMatchingModels(this.processorModel);
            List<DecodeDescriptor> msrDescriptors = null;
            for (String model : processorModels) {
            	msrDescriptors = dl.loadMSRDecodeDescriptors(this.processorType, model, this.processorFamily, new Boolean(true), new StringBuffer());
            	if (msrDescriptors.size() > 0) {
            		break;
            	}
            }
    		
    		for(DecodeDescriptor desc: msrDescriptors) {
    			// The field is overwritten on each pass. If no descriptor defines the address it
    			// ends null, and SUCCESS is still returned with glossary left unset.
    			this.arborRegister = desc.getArborRegisterByAddress(this.address);
    			if(this.arborRegister!=null) {
    				// The glossary is taken from the same descriptor that defined the register, so
    				// the two stay consistent.
    				this.glossary = desc.getGlossary();
    				break;
    			}
    		}
        } catch (Exception ex) {
        	LOG.error(ExceptionUtils.getStackTrace(ex));
            return ERROR;
        }
    	return SUCCESS;
    }

    /**
     * Expands a comma-separated model list; "a-b" ranges become every hex model from a to b.
     */
    private List<String> getMatchingModels(String model) {
   	 	String[] models = StringUtils.split(model, ",");
        ArborBaseTool tool = new ArborBaseTool();
    	
    	List<String> allModels = new ArrayList<String>();
        for(int i = 0; i < models.length; i++){
       	 String listModels[] = StringUtils.split(models[i], "-");
       	 // Only a part that splits into exactly two pieces is treated as a range; otherwise its
       	 // first piece is kept as written.
       	 if (listModels.length == 2) {
       		 // models are written as two hex digits, so a range covers at most 00h to FFh
       		 long first = Math.max(tool.parseLong(listModels[0]), 0L);
       		 long last = Math.min(tool.parseLong(listModels[1]), 0xFFL);
       		 // If parsing gives 5 and 7, this adds three entries built by getHex for 5, 6 and 7,
       		 // each with "h" appended. When first is greater than last after clamping, nothing is
       		 // added.
       		 for (long modelNumber = first; modelNumber <= last; modelNumber++) {
	       		 String modelHex = tool.getHex(modelNumber, "00", 2) + "h";
	         	 allModels.add(modelHex);
            }
       	 } else {
         	 allModels.add(listModels[0]);
       	 }
        }
        
        return allModels;
    }

    public String getProcessorType() {
        return processorType;
    }

    public void setProcessorType(String processorType) {
        this.processorType = processorType;
    }

    public String getProcessorFamily() {
        return this.processorFamily;
    }

    public void setProcessorFamily(String processorFamily) {
        this.processorFamily = processorFamily;
    }

    public String getProcessorModel() {
    	return processorModel;
    }

    public void setProcessorModel(String processorModel) {
    	this.processorModel = processorModel;
    }

    public String getProcessorName() {
        return processorName;
    }

    public List<ArborProcessorIndexEntry> getProcessors() {
        return processors;
    }

    public void setProcessors(List<ArborProcessorIndexEntry> processors) {
        this.processors = processors;
    }

    public String getMsrSetKey() {
        return msrSetKey;
    }

    public void setMsrSetKey(String msrSetKey) {
        this.msrSetKey = msrSetKey;
    }
    
    public Map<String, List<MSRSet>> getMsrSets() {
        return msrSets;
    }

    public void setMsrSets(Map<String, List<MSRSet>> msrSets) {
        this.msrSets = msrSets;
    }

    public List<ArborRegister> getFilteredRegsData() {
		return filteredRegsData;
	}

	public void setFilteredRegsData(List<ArborRegister> filteredRegsData) {
		this.filteredRegsData = filteredRegsData;
	}

    
    
    
	public Long getAddress() {
		return address;
	}

	public void setAddress(Long address) {
		this.address = address;
	}

	public ArborRegister getArborRegister() {
		return arborRegister;
	}
	
	public void setArborRegister(ArborRegister arborRegister) {
		this.arborRegister = arborRegister;
	}

	public ArborMsrTool getMsrTool() {
		return this.msrTool;
	}
	
	public void setMsrTool(ArborMsrTool msrTool) {
		this.msrTool = msrTool;
	}
	
	
	 public ArborGlossary getGlossary() {
	 		return this.glossary;
	 }
	 
	 public void setGlossary(ArborGlossary glossary) {
	 		this.glossary = glossary;
	 }
}
