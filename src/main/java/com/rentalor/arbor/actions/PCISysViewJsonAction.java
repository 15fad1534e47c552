/*
 * Writes the system's PCI devices to the servlet response as an indented JSON tree, first copying
 * them into a PCIDeviceList and wrapping that in a PCIDeviceTree.
 */
package com.rentalor.arbor.actions;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.PCIDeviceList;
import com.rentalor.arbor.domain.PCIDeviceTree;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

public class PCISysViewJsonAction extends SysViewAction {
	
	public String json() {
		try{
			loadSystem();
			//create an intermediate List -- like the one getting used in detailed view
	        PCIDeviceList deviceList = new PCIDeviceList();
	        List<BaseDevice> devices = system.getPci().getDevices();
	        deviceList.addAll(devices);	        
			PCIDeviceTree deviceTree = new PCIDeviceTree(deviceList);
			ObjectMapper mapper = new ObjectMapper();
			// Beans with no serializable properties become empty objects instead of raising an
			// error.
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
			HttpServletResponse response = ServletActionContext.getResponse();
			response.setContentType("application/json");
			// The JSON body is written straight to the response writer here, not produced through
			// the returned result.
			mapper.writeValue(response.getWriter(), deviceTree);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ERROR;
		}
		return SUCCESS;
	}

}
