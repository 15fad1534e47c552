/*
 * Wraps one AddressData and renders its three address ranges as short HTML fragments, one line per
 * range ending in a break tag. Each line shows "base h - limit h" when that range's validity check
 * passes and "Not Used" otherwise. addressData must be set before either view is called.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public  class AddressInfo implements Serializable{

	protected AddressData addressData;
		
	public AddressInfo() {		
	}
	
	public AddressData getAddressData() {
		return addressData;
	}

	public void setAddressData(AddressData addressData) {
		this.addressData = addressData;
	}

	public String cellView(){
		StringBuilder html = new StringBuilder();				
		
		// Each range's validity check runs before its getters, so the prefetch getters, which
		// throw on null values, are only reached when isPrefetchMemoryRangeValid has seen both
		// values present.
		if(addressData.isIoRangeValid()){
			html.append("IO Range: ").append(addressData.getIoAddress()).append("h - ").append(addressData.getIoLimitAddress()).append("h<br/>");
		}else{
			html.append("IO Range: Not Used<br/>");
		}
		
		if(addressData.isMemoryRangeValid()){
			html.append("NP-MMIO Range: ").append(addressData.getNpAddress()).append("h -").append(addressData.getNpLimitAddress()).append("h<br/>");			
		}else{
			html.append("NP-MMIO Range: ").append("Not Used<br/>");
		}
		
		if(addressData.isPrefetchMemoryRangeValid()){			
			html.append("P-MMIO Range: ").append(addressData.getpAddress()).append("h -").append(addressData.getpLimitAddress()).append("h<br/>");
		}else{
			html.append("P-MMIO Range: Not Used<br/>");
		}
		
		return html.toString();

	}
	
	/**
	 * Builds the same three lines as cellView, using the same checks and getters.
	 */
	public String hoverView(){
		StringBuilder html = new StringBuilder();
		
		if(addressData.isIoRangeValid()){
			html.append("IO Range: ").append(addressData.getIoAddress()).append("h - ").append(addressData.getIoLimitAddress()).append("h<br/>");
		}else{
			html.append("IO Range: Not Used</br>");			
		}
		
		if(addressData.isMemoryRangeValid()){
			html.append("NP-MMIO Range: ").append(addressData.getNpAddress()).append("h -").append(addressData.getNpLimitAddress()).append("h<br/>");
		}else{
			html.append("NP-MMIO Range: ").append("Not Used<br/>");
		}
		
		if(addressData.isPrefetchMemoryRangeValid()){
			html.append("P-MMIO Range: ").append(addressData.getpAddress()).append("h -").append(addressData.getpLimitAddress()).append("h<br/>");
		}else{
			html.append("P-MMIO Range: ").append("Not Used<br/>");
		}
		
		return html.toString();
	}	
}
