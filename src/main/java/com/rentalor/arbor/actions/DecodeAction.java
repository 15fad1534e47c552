/*
 * Struts action that finds the description of one PCI configuration-space register.
 * viewDecodeDetail reads the PCI config space from the cache under "pciconfig" and splits decodeId
 * on dots. From the parts it picks a header, capability or extended-capability descriptor and
 * looks up the register id in it. The register and a fresh ArborBaseTool reach the view through
 * the getters, and the tool is created only when a register was found.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.utils.ArborBaseTool;

public class DecodeAction extends BaseArborAction {
	
	private static final long serialVersionUID = 1L;
	
	private String decodeId;
	private String decodeValue;
	public String error;
	
	public ArborBaseTool baseTool;
    private ArborRegister arborRegister;
    
	
	

    public String viewDecodeDetail() {

    	try {
			PCIConfigSpace configSpace = (PCIConfigSpace) this.cacheProvider.getConfigFromCache("pciconfig");

			DecodeLoader dl = new DecodeLoader();

			dl.getArborIndex();

			// decodeId has the form type.key.registerId, so "cap.05.3" looks up capability "05"
			// and then register "3" in it. For header the key must be "0" or "1".
			String decodeParts[] = StringUtils.split(this.decodeId,".");
			
			DecodeDescriptor decodeDescriptor = null;
			
			String decodeType = decodeParts[0];
			
			if ("header".equals(decodeType)) {
				if ("0".equals(decodeParts[1])) {
					decodeDescriptor = configSpace.getPCIHeader("0");
				} else if ("1".equals(decodeParts[1])) {
					decodeDescriptor = configSpace.getPCIHeader("1");
				}
			} else if ("cap".equals(decodeType)) {
				decodeDescriptor = configSpace.getPCICapability(decodeParts[1]);
			} else if ("ecap".equals(decodeType)) {
				decodeDescriptor =configSpace.getPCIExtendedCapability(decodeParts[1]);
			} 
			
			// An unknown type or header key leaves the descriptor null, so the register is not
			// looked up.
			if (decodeDescriptor != null) {
				this.arborRegister = decodeDescriptor.getRegisterIdMap().get(decodeParts[2]); 
			}
    	} catch (Exception ex) {
    		// Exceptions are only printed. Unless arborRegister was already set through its
    		// setter, the null check below still turns them into ERROR.
    		ex.printStackTrace();
    	}
		
		

		if (this.arborRegister == null) {
			this.error = "Description for the selected register was not found.";
			return ERROR;
		} else {
	        // The tool is created only on success, so on ERROR getBaseTool returns whatever was
	        // set before.
	        baseTool = new ArborBaseTool();
			return SUCCESS;
		}
	}


	
	

	public String getDecodeId() {
		return decodeId;
	}


	public void setDecodeId(String decodeId) {
		this.decodeId = decodeId;
	}


	public String getDecodeValue() {
		return decodeValue;
	}


	public void setDecodeValue(String decodeValue) {
		this.decodeValue = decodeValue;
	}


	public String getError() {
		return this.error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public ArborBaseTool getBaseTool() {
		return this.baseTool;
	}
	
	public void setBaseTool(ArborBaseTool baseTool) {
		this.baseTool = baseTool;
	}

	public ArborRegister getArborRegister() {
		return arborRegister;
	}
	
	public void setArborRegister(ArborRegister arborRegister) {
		this.arborRegister = arborRegister;
	}
	
}
