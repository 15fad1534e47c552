/*
 * Action methods that load the current system and expose its model-specific registers to views
 * through getters. top() lists the register sets for the processor and puts two pseudo-sets in
 * front of them. bottom() reads the chosen set name back from msrSetKey and builds two parallel
 * lists, msrSetRegsList and filteredRegsData, with one entry per address, sorted by address.
 * detail() resolves the decode description for one register chosen by address. Each action calls
 * loadSystem() first and then reads the inherited system field. Each action catches any exception,
 * records a message in error and still returns SUCCESS.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.dao.ReferenceLoader;
import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborGlossary;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.MSR;
import com.rentalor.arbor.domain.MSRRegister;
import com.rentalor.arbor.domain.MSRSet;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.utils.ArborMsrTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MSRSysViewAction extends SysViewAction {
	private Log log = LogFactory.getLog(getClass());
	private static final long serialVersionUID = 1L;
	protected String processorType;
	protected String processorFamily;
	protected String processorModel;
	protected String processorName;
	protected Integer processorCount;
	protected List<MSRSet> msrSets;
	/**
	 * Name of the set selected in the view; bottom() compares it case-insensitively with the two
	 * pseudo-set names that top() adds, and otherwise looks it up as a real set.
	 */
	protected String msrSetKey;
	List<MSR> msrList;
	protected List<MSRRegister> msrSetRegsList;
	/**
	 * Parallel to msrSetRegsList after bottom(): entry i is the decode register for the same
	 * address as register i, or null where no descriptor covered that address.
	 */
	List<ArborRegister> filteredRegsData;
	protected String msrId;
	protected Integer cpuId;
	protected Long address;
	protected MSRRegister msrRegister;
	protected ArborRegister arborRegister;
	protected ArborGlossary glossary;
	protected ArborMsrTool msrTool;
	protected Long dataHigh;
	protected Long dataLow;
	/**
	 * Message shown to the user; the actions fill it instead of propagating exceptions.
	 */
	public String error;

	public String index() {
		try {
			loadSystem();
			return SUCCESS;
		} catch (Exception ex) {
			this.error = "An unknown error has occurred.";
			LOG.error(ExceptionUtils.getStackTrace(ex));
			return SUCCESS;
		}
	}

	public String top() {
		try {
			loadSystem();
			this.processorCount = system.getProcessorCount();
			this.processorType = system.getProcessorType();
			this.processorFamily = system.getProcessorFamily();
			this.processorModel = system.getProcessorModel();
			ReferenceLoader rl = new ReferenceLoader();
			this.processorName = rl.getProcessorName(processorType,
					processorFamily, processorModel);
			
			// When no reference name matches the type, family and model, the raw processor type is
			// displayed instead.
			if(this.processorName == null){
				processorName = processorType;
			}
			
			this.msrSets = rl.getMsrSets(processorType, processorFamily,
					processorModel);
			MSRSet all = new MSRSet();
			all.setName("ALL MSRs");
			all.setDescription("Complete list of MSRs scanned (Arbor only scans MSRs that it has decode info for)");
			MSRSet valid = new MSRSet();
			valid.setName("All VALID MSRs");
			valid.setDescription("Complete list of all MSRs with valid data");
			// Inserting at 0 and 1 puts the two pseudo-sets ahead of the real ones; their names
			// are the keys bottom() tests, so renaming them here requires changing bottom() too.
			this.msrSets.add(0, all);
			this.msrSets.add(1, valid);
			return SUCCESS;
		} catch (Exception ex) {
			this.error = "An unknown error has occurred.";
			LOG.error(ExceptionUtils.getStackTrace(ex));
			return SUCCESS;
		}
	}

	public String bottom() {
		try {
			// Valid mode keeps every address but drops registers whose first formatted hex entry
			// reads "Not Valid".
			boolean valid = "All VALID MSRs".equalsIgnoreCase(msrSetKey) ? true
					: false;
			loadSystem();
			this.msrTool = new ArborMsrTool();

			List<Long> allFilteredRegAddresses = null;
			Map<Long, MSRRegister> setRegistersMap = new HashMap<Long, MSRRegister>();
			Map<Long, ArborRegister> arborRegistersMap = new HashMap<Long, ArborRegister>();
			this.processorCount = system.getProcessorCount();
			this.processorType = system.getProcessorType();
			this.processorFamily = system.getProcessorFamily();
			this.processorModel = system.getProcessorModel();
			ReferenceLoader rl = new ReferenceLoader();
			this.msrList = system.getMsrList();
			this.msrSetRegsList = new ArrayList<MSRRegister>();
			// Only a real set name produces an address filter; a null or empty key, the ALL key
			// and the VALID key leave allFilteredRegAddresses null, which turns off address
			// filtering below.
			if (!Validator.isNullOrEmpty(this.msrSetKey)
					&& !"ALL MSRs".equalsIgnoreCase(this.msrSetKey) && !valid) {
				MSRSet msrSet = rl.getMsrSet(processorType, processorFamily,
						processorModel, msrSetKey);
				// An unknown set name ends the request early with "No Data Found" and
				// msrSetRegsList still empty.
				if (msrSet == null) {
					this.error = "No Data Found";
					log.debug("No MSR Sets found for this system.");
					return "success";
				}
				allFilteredRegAddresses = msrSet
						.getAllMSRRegisterRangesAddress();
			}

			this.filteredRegsData = new ArrayList<ArborRegister>();
			for (MSR msr : msrList) {
				List<MSRRegister> allMsrRegs = msr.getRegisters();
				DecodeDescriptor desc = msr.getDescriptor();

				for (MSRRegister reg : allMsrRegs) {
					// Expects getFormatedHexData() to have at least one entry; index 0 is the one
					// checked for the "Not Valid" marker.
					if (valid
							&& "Not Valid".equalsIgnoreCase(reg
									.getFormatedHexData().get(0))) {
						continue;
					}
					Long address = reg
							.getAddress();
					if (allFilteredRegAddresses != null
							&& !allFilteredRegAddresses.contains(address)) {
						continue;
					}

					// Stays null when the MSR has no descriptor or its descriptor lacks this
					// address; null is still stored so the register is listed.
					ArborRegister existingReg = null;
					if (desc != null) {
						existingReg = desc.getArborRegisterByAddress(address);
					}

					// An address counts as seen only if it is already stored with a non-null
					// decode register; then the register kept first gets a warning (unless it
					// already has an error) and the later duplicate is dropped. If the stored
					// decode register was null, the else branch replaces both map entries with the
					// later register. E.g. two MSRs both reporting one address with decode info:
					// the first is kept and warned, the second skipped.
					if (arborRegistersMap.containsKey(address)
							&& arborRegistersMap.get(address) != null) {
						MSRRegister msrReg = setRegistersMap.get(address);
						ArborCheckResult.ErrorSeverity err = msrReg.getError();
						if (err == null) {
							err = ArborCheckResult.ErrorSeverity.warning;
							setRegistersMap.get(address).setError(err);
							setRegistersMap.get(address).setDisplayAlert(this.msrTool.getDisplayAlert(err, 0));
						}
						continue;
					} else {
						setRegistersMap.put(address, reg);
						arborRegistersMap.put(address, existingReg);
					}
				}

			}
			// we need to add them back in address order
			this.msrSetRegsList.addAll(setRegistersMap.values());
			// The loop below fills filteredRegsData in this same sorted order, which keeps the two
			// lists index-aligned.
			Collections.sort(this.msrSetRegsList,
					MSRRegister.MSRAddressComparator);
			for (MSRRegister reg : this.msrSetRegsList) {
				filteredRegsData.add(arborRegistersMap.get(reg.getAddress()));
			}
			return SUCCESS;
		} catch (Exception ex) {
			this.error = "An unknown error has occurred.";
			LOG.error(ExceptionUtils.getStackTrace(ex));
			return SUCCESS;
		}

	}

	/**
	 * Finds each register, across all MSRs, whose address equals the requested address and picks
	 * one decode description for it. The first descriptor found supplies arborRegister and
	 * glossary, but any descriptor whose file path contains "normalUserDecodePath" overrides them
	 * and goes to the front of decodeFiles. E.g. matches decoded from file A and then from a
	 * user-path file B give decodeFiles [B, A] and the register from B.
	 */
	public String detail() {
		try {
			loadSystem();
			this.msrList = system.getMsrList();
			msrTool = new ArborMsrTool();
			// msrRegister ends as the last matching register; its error is reset so that only a
			// conflict found here flags it.
			this.error = "";
			List<String> decodeFiles = new ArrayList<String>();
			for (MSR msr : this.msrList) {
				for (MSRRegister r : msr.getRegisters()) {
					if (r.getAddress().equals(this.address)) {
						this.msrRegister = r;
						this.msrRegister.setError(null);
						DecodeDescriptor desc = msr.getDescriptor();
						// Loads the descriptor on demand when the MSR carries none; if that also
						// fails, break leaves only this MSR's register loop and the search goes on
						// with the next MSR.
						if (desc == null) {
							DecodeLoader dl = new DecodeLoader();
							StringBuffer sbDebug = new StringBuffer();
							desc = dl.loadMsrDecodeDescriptor(msr, sbDebug);
							if (desc == null) {
								log.debug("Could not load MSR Descriptor.");
								break;
							}
						}
						// Keeps the first description found unless a user-path one replaces it
						// below.
						if (this.arborRegister == null) {
							this.glossary = desc.getGlossary();
							this.arborRegister = desc
									.getArborRegisterByAddress(this.address);
						}

						if (desc.getArborIndexEntry().getFilePath()
								.contains("normalUserDecodePath")) {
							this.glossary = desc.getGlossary();
							this.arborRegister = desc
									.getArborRegisterByAddress(this.address);
							decodeFiles.add(
									0,
									desc.getArborIndexEntry()
											.getResolvedFilePath()
											+ File.separator
											+ desc.getArborIndexEntry()
													.getFileName());
						} else {
							decodeFiles.add(desc.getArborIndexEntry()
									.getResolvedFilePath()
									+ File.separator
									+ desc.getArborIndexEntry().getFileName());
						}
					}
				}
			}
			// No matching register or no loadable descriptor leaves arborRegister null, the only
			// case that returns the error result.
			if (this.arborRegister == null) {
				this.error = "Description for the selected register was not found.";
				log.debug("Could not load MSR descriptor.");
				return "error";
			}
			// More than one contributing decode file raises a warning listing them, the first
			// being the one in use.
			if (decodeFiles.size() > 1) {
				String conflict = "<b> Multiple decodes were found for this MSR.<br/> The first listed below is the one being used.</b> <br/><br/>";
				this.msrRegister
						.setDisplayAlert(this.msrTool.getDisplayConflict(
								ArborCheckResult.ErrorSeverity.warning, decodeFiles, conflict));
			}
			return SUCCESS;
		} catch (Exception ex) {
			// Unlike the other actions, the exception text itself is exposed in error.
			this.error = ex.toString();
			LOG.error(ExceptionUtils.getStackTrace(ex));
			return SUCCESS;
		}
	}

	public String getProcessorType() {
		return processorType;
	}

	public String getProcessorFamily() {
		return processorFamily;
	}

	public String getProcessorModel() {
		return processorModel;
	}

	public String getProcessorName() {
		return processorName;
	}

	public Integer getProcessorCount() {
		return processorCount;
	}

	public List<MSR> getMsrList() {
		return msrList;
	}

	public String getMsrSetKey() {
		return msrSetKey;
	}

	public void setMsrSetKey(String msrSetKey) {
		this.msrSetKey = msrSetKey;
	}

	public List<MSRSet> getMsrSets() {
		return msrSets;
	}

	public String getMsrId() {
		return msrId;
	}

	public void setMsrId(String msrId) {
		this.msrId = msrId;
	}

	public Integer getCpuId() {
		return cpuId;
	}

	public void setCpuId(Integer cpuId) {
		this.cpuId = cpuId;
	}

	public List<MSRRegister> getMsrSetRegsList() {
		return msrSetRegsList;
	}

	public void setMsrSetRegsList(List<MSRRegister> msrSetRegsList) {
		this.msrSetRegsList = msrSetRegsList;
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
		return msrTool;
	}

	public void setMsrTool(ArborMsrTool msrTool) {
		this.msrTool = msrTool;
	}

	public MSRRegister getMsrRegister() {
		return msrRegister;
	}

	public void setMsrRegister(MSRRegister msrRegister) {
		this.msrRegister = msrRegister;
	}

	public Long getDataHigh() {
		return dataHigh;
	}

	public void setDataHigh(Long dataHigh) {
		this.dataHigh = dataHigh;
	}

	public Long getDataLow() {
		return dataLow;
	}

	public void setDataLow(Long dataLow) {
		this.dataLow = dataLow;
	}

	public ArborGlossary getGlossary() {
		return glossary;
	}

	public void setGlossary(ArborGlossary glossary) {
		this.glossary = glossary;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
