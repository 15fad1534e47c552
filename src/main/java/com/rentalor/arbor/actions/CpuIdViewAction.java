/*
 * Struts action that shows CPUID data from the loaded system, reached through three entry methods.
 * index defaults the processor index to 0. summary builds a summary for the first CPUID entry.
 * detail looks up one register of one leaf together with its decode description. Request values
 * such as cpuId, eax, ecx and reg arrive through the setters before a method runs. Each method
 * calls the inherited loadSystem first so that the inherited system field is filled, and the view
 * reads results through the getters.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.domain.ArborGlossary;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.CpuId;
import com.rentalor.arbor.domain.CpuIdLeaf;
import com.rentalor.arbor.domain.CpuIdProcessor;
import com.rentalor.arbor.domain.CpuIdRegister;
import com.rentalor.arbor.domain.CpuIdSummaryFactory;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.utils.ArborCpuIdTool;

import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CpuIdViewAction extends SysViewAction {

	/**
	 * Instance logger used only for the debug message in detail; failures are logged through the
	 * inherited LOG instead.
	 */
	private final Log log = LogFactory.getLog(this.getClass());
	private static final long serialVersionUID = 1L;
    /**
     * Index into the processor list of the first CPUID entry. index sets it to 0 when absent,
     * while summary and detail use it as given.
     */
    private Integer cpuId;
	
	private CpuIdRegister cpuIdRegister;
	private BigInteger eax;
	private BigInteger ecx;
	private String reg;
    private ArborRegister arborRegister;
    private ArborGlossary glossary;
    private ArborCpuIdTool cpuIdTool;
    private Long dataHigh;
    private Long dataLow;
    public String error;
    
    private CpuIdSummaryFactory.CpuIdSummary summary;
 
    
	
	/**
	 * Failures are caught so that the page still renders with SUCCESS. error then holds a generic
	 * message rather than the exception text.
	 */
	public String index() {
		try {
			if (cpuId == null)
				cpuId = 0;
			loadSystem();
		} catch (Exception ex) {
			error = "An unknown error has occurred.";
			LOG.error(ExceptionUtils.getStackTrace(ex));
		}
		return SUCCESS;
	}

	/**
	 * Summary for a CpuId of a processor
	 */
	public String summary() {
		try {
			loadSystem();
			cpuIdTool = new ArborCpuIdTool();
			CpuId cpu = system.getCpuIdList().get(0);
			// Only the first entry of the system's CPUID list is summarised; cpuId picks the
			// processor inside that entry.
			summary = CpuIdSummaryFactory.createSummary(cpu, cpuId);
		} catch (Exception ex) {
			error = ex.toString();
			LOG.error(ExceptionUtils.getStackTrace(ex));
			System.err.println(error);
		}
		return SUCCESS;
	}
	
	
	/**
	 * Detail for a reg of a CPUId of a processor
	 */
	public String detail() {
		try {
			loadSystem();		
			cpuIdTool = new ArborCpuIdTool();
			
			CpuId cpu = system.getCpuIdList().get(0);
			
			DecodeDescriptor dd = cpu.getDescriptor();
			Map<String, CpuIdLeaf> leafs;
			leafs = cpu.getProcessors().get(this.cpuId).getLeafsMap();
			// The leaf is looked up by eax and ecx in decimal joined by an underscore, so eax=4
			// and ecx=1 give the key "4_1". A leaf that is not found leaves leaf null, and the
			// next line then throws into the catch below.
			CpuIdLeaf leaf = leafs.get(String.format("%d_%d", this.eax, this.ecx));
			cpuIdRegister = leaf.getRegMap().get(this.reg);
			// This descriptor lookup alone decides the outcome. A description gives SUCCESS; none
			// gives ERROR with a message, even when cpuIdRegister was found.
			this.arborRegister = dd.getCpuIdRegister(this.eax, this.ecx, this.reg, false);
			
			if (this.arborRegister != null) {
				return SUCCESS;
			} else {
				this.error = "Description for the selected register was not found.";
				log.debug("Could not load CPUID descriptor.");
				return ERROR;
			}
		} catch (Exception ex) {
			// The exception's toString text is stored in error, and the method then falls through
			// to SUCCESS.
			error = ex.toString();
			LOG.error(ExceptionUtils.getStackTrace(ex));
		}
		
		return SUCCESS;
	}
	
	public Integer getCpuId() {
		return cpuId;
	}

	public void setCpuId(Integer cpuId) {
		this.cpuId = cpuId;
	}

	public ArborRegister getArborRegister() {
		return arborRegister;
	}
	
	public void setArborRegister(ArborRegister arborRegister) {
		this.arborRegister = arborRegister;
	}

	public ArborCpuIdTool getCpuIdTool() {
		return this.cpuIdTool;
	}
	
	public void setCpuIdTool(ArborCpuIdTool cpuIdTool) {
		this.cpuIdTool = cpuIdTool;
	}

	public Long getDataHigh() {
		return this.dataHigh;
	}
	public void setDataHigh(Long dataHigh) {
		this.dataHigh = dataHigh;
	}

	public Long getDataLow() {
		return this.dataLow;
	}
	public void setDataLow(Long dataLow) {
		this.dataLow = dataLow;
	}
	
	public ArborGlossary getGlossary() {
		return this.glossary;
	}
	
	public void setGlossary(ArborGlossary glossary) {
		this.glossary = glossary;
	}
	
	public String getError() {
		return this.error;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	
    
    
	public BigInteger getEax() {
		return eax;
	}

	public void setEax(BigInteger eax) {
		this.eax = eax;
	}

	public BigInteger getEcx() {
		return ecx;
	}

	public void setEcx(BigInteger ecx) {
		this.ecx = ecx;
	}

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public CpuIdRegister getCpuIdRegister() {
		return cpuIdRegister;
	}

	public void setCpuIdRegister(CpuIdRegister cpuIdRegister) {
		this.cpuIdRegister = cpuIdRegister;
	}
    
    public CpuIdSummaryFactory.CpuIdSummary getSummary() {
    	return this.summary;
    }
    
}
