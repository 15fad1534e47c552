/*
 * Holds a device's virtual-channel data: supported count, per-VC enabled flags with their ids and
 * traffic-class maps, and low-priority VC values. When implemented is false the other getters
 * return null or 0; cellView and hoverView build HTML text from the counts and the per-VC list.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class QoSInfo implements Serializable {
    
    public boolean implemented = true;
    public Long countVCsSupported = null;
    public Long lowPriorityVCLine = null;
    public Long lowPriorityVCArb = null;
    /**
     * vcEnabled, vcID and tcMap are parallel arrays: entry i of each describes the same VC.
     */
    public boolean[] vcEnabled = null;
    public Long[] vcID = null;
    public Long[] tcMap = null;
    
    
    /**
     * Bit i selects traffic class i in a tcMap value.
     */
    public final static int[] mask = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80 };

    
    
    public QoSInfo(boolean implemented, Long countVCsSupported, 
                   boolean[] vcEnabled, Long[] vcID, Long[] tcMap, 
                   Long lowPriorityVCLine, Long lowPriorityVCArb) {
        this.implemented = implemented;
    	this.countVCsSupported = countVCsSupported;
        this.vcEnabled = vcEnabled;
        this.vcID = vcID;
        this.tcMap = tcMap;
        this.lowPriorityVCLine = lowPriorityVCLine;
        this.lowPriorityVCArb = lowPriorityVCArb;
    }
    
	public boolean isImplemented() {
        return implemented;
    }
	
	public String getVCsSupportedString() {
	    if(implemented && countVCsSupported != null) {
	        return countVCsSupported.toString() + " VCs Supported";
	    } else {
	        return null;
	    }
    }
    
    public int getVCsSupportedCount() {
        if(implemented && countVCsSupported != null) {
            return countVCsSupported.intValue();
        } else {
            return 0;
        }
    }
    
	public int getVCsEnabledCount() {
        // Counts true flags in vcEnabled; it is gated on countVCsSupported but reads vcEnabled, so
        // both must be set.
        if(implemented && countVCsSupported != null) {
            int i = 0;
            for(int j=0; j<vcEnabled.length; j++) {
                if(vcEnabled[j]) {
                    i++;
                }
            }
            return i;
        } else {
            return 0;
        }
    }
	
	public String getLowPriorityVCLine() {
        if(implemented && lowPriorityVCLine != null) {
            return lowPriorityVCLine.toString();
        } else {
            return null;
        }
    }
    
	public String getLowPriorityVCArb() {
	    if(implemented && lowPriorityVCArb != null) {
	        return lowPriorityVCArb.toString();
	    } else {
	        return null;
	    }
    }

    public String getVCsEnabled() {
        
        StringBuffer strBuff = null;
        
        if(implemented && vcEnabled != null) {
            strBuff = new StringBuffer();
            // Each enabled VC adds a line like VC1(TC0,TC2)<br/>; its vcID and tcMap entries must
            // be non-null.
            for(int i=0; i<vcEnabled.length; i++) {
                if(vcEnabled[i]) {
                    strBuff.append("VC").append(vcID[i].toString());
                    strBuff.append("(");
                    strBuff.append(getMappedTCsString(tcMap[i]));
                    strBuff.append(")<br/>");
                }
            }
        }
        // Null when not implemented or vcEnabled is absent; an implemented list with no enabled VC
        // gives an empty string.
        if(strBuff == null) {
            return null;
        } else {
            return strBuff.toString();
        }
    }
    
    
    private String getMappedTCsString(Long tcs) {
    	StringBuilder buff = new StringBuilder();
    	for(int i=0; i<mask.length; i++) {
    		// A class is listed when its bit is set: tcs 0x05 gives TC0,TC2, and 0 gives an empty
    		// string.
    		if((mask[i] & tcs.longValue()) == mask[i] ) {
    			if(buff.length() == 0) {
    				buff.append("TC").append(i);
    			} else {
    				buff.append(",TC").append(i);
    			}
    		}
    	}
    	return buff.toString();
    }

    
    public String cellView() {
        
        StringBuilder html = new StringBuilder();
        
        // Enabled count first, supported in brackets: two of four gives # VCs: 2 (4).
        html.append("# VCs: ").append(getVCsEnabledCount()).append(" (").append(getVCsSupportedCount()).append(")");
        
        return html.toString();
    }
    public String hoverView() {
    
        StringBuilder html = new StringBuilder();
        html.append("# VCs Enabled: ").append(getVCsEnabledCount()).append("<br/>");
        html.append("# VCs Supported: ").append(getVCsSupportedCount()).append("<br/>");
        // A null from getVCsEnabled is appended as the text null.
        html.append(getVCsEnabled());
        
        return html.toString();
    }


}
