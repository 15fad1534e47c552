/*
 * Runs hardware check rules against a scanned system's PCI devices and memory and IO ranges, and
 * collects the findings as ArborCheckResult objects in one shared results list. With no check
 * file, it walks each device's header, capabilities, extended capabilities and full decode
 * descriptors, then each memory and IO descriptor. At each level it resolves the comma-separated
 * useChecks names against the active rule set. Rule types "reserved", "valuematch" and "script"
 * are handled here; scripts go to ScriptingService with the scanned objects as context items. With
 * a check file, every loaded rule runs once as a system-level script. Either way, ids are then
 * filled in and the list is written by CheckFilesManager.
 */
package com.rentalor.arbor.utils;

import com.rentalor.arbor.dao.CheckFilesManager;
import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborCheckRule;
import com.rentalor.arbor.domain.ArborCheckRuleSet;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborFieldMap;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.CapabilityPointer;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.scripting.ScriptingContext;
import com.rentalor.arbor.scripting.ScriptingService;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Each run overwrites checkRuleSet, checkRulesFileName and results, so one instance holds the
 * state of only its latest run. Every private helper reads that state and assumes
 * createCheckResults has set it first.
 */
public class ArborCheckEngine {

	/**
	 * Only written to when the results writer leaves text in its debug buffer.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Stays null until createCheckResults chooses a rule set. Every lookup in the helpers
	 * dereferences it, so they cannot run before a run has started.
	 */
	protected ArborCheckRuleSet checkRuleSet = null;
	/**
	 * Shared accumulator for all helpers, cleared at the start of each run, so it only ever holds
	 * one run's findings.
	 */
	protected List<ArborCheckResult> results = new ArrayList<ArborCheckResult>();

	/**
	 * Recorded as the rule file when the configuration's standard rule set is used.
	 */
	public static String STD_CHK_RULES_FILE = "standard_checks.arbdec";
	/**
	 * Recorded as the rule file when an inline script is turned into the single "debug" rule.
	 */
	public static String DBG_CHK_RULES_FILE = "debug_checks.arbdec";

	/**
	 * Copied into every result's checkRuleFile and passed to the writer, so it must be set before
	 * any rule fires.
	 */
	protected String checkRulesFileName;

	/**
	 * Together with customChecks, this decides which full decode descriptors of a device are
	 * checked, based on whether their index entry is marked standard. Header and capability
	 * descriptors are not filtered.
	 */
	protected boolean standardChecks = true;
	protected boolean customChecks = false;

	/**
	 * Only the two descriptor filters are fixed here; the rule set and file name are chosen per
	 * run.
	 */
	public ArborCheckEngine(boolean standardChecks, boolean customChecks) {
		this.standardChecks = standardChecks;
		this.customChecks = customChecks;
	}

	/**
	 * Returns the live list itself, so the caller sees the last run's results, and the next run
	 * clears them in place.
	 */
	public List<ArborCheckResult> getResults() {
		return this.results;
	}

	/**
	 * The next run calls clear on whatever list is set here, so a list handed in is emptied when
	 * that run starts.
	 */
	public void setResults(List<ArborCheckResult> results) {
		this.results = results;
	}

	/**
	 * Passing a null script means that, when checkFile is null too, the standard rule set from the
	 * configuration space is used.
	 */
	public String createCheckResults(ArborSystem system,
									 PCIConfigSpace configSpace,
									 String scanFile, String checkFile) {
		return this.createCheckResults(system, configSpace, scanFile, checkFile, null);
	}

	/**
	 * Returns whatever path or name writeCheckResults gives for the written results file. The
	 * checkFile argument selects the mode: null walks the scanned hardware descriptor by
	 * descriptor, while a file name runs its rules as whole-system scripts.
	 */
	public String createCheckResults(ArborSystem system,
									 PCIConfigSpace configSpace,
									 String scanFile, String checkFile, String script) {
		// Clearing first keeps results from an earlier run out of id assignment and out of the
		// written file.
		results.clear();
		// Every entry is later cast to PCIDevice, both here and in generateResultIds.
		List<BaseDevice> devices = system.getPci().getDevices();
		CheckFilesManager fm = new CheckFilesManager();
		// Collects diagnostics from the writer; it is logged at debug level only when something
		// was appended.
		StringBuffer sbDebug = new StringBuffer();
		List<MemoryIO> memoryList = system.getMemoryList();
		List<MemoryIO> ioList = system.getIoList();

		if (checkFile==null) {
			// A non-empty script replaces the standard rules with one "script" rule named "debug".
			// That rule only fires where a descriptor's useChecks names "debug".
			if (!Validator.isNullOrEmpty(script)) {
				ArborCheckRule rule = new ArborCheckRule("script", "debug");
				rule.setScript(script);
				this.checkRuleSet = new ArborCheckRuleSet();
				this.checkRuleSet.addCheck(rule);
				this.checkRulesFileName = ArborCheckEngine.DBG_CHK_RULES_FILE;
			} else {
				// The rule set comes from the parsed configuration space and is looked up by the
				// names in each useChecks list.
				this.checkRuleSet = configSpace.getCheckRuleSet();
				checkRulesFileName = ArborCheckEngine.STD_CHK_RULES_FILE;
			}

			// Order matters only in that all results must be collected before generateResultIds
			// runs. Device results come first, then memory, then IO.
			for (BaseDevice device : devices) {
				createDeviceCheckResults(system, device);
			}
			// Memory and IO lists may be null when the scan found none; they are skipped rather
			// than treated as empty.
			if (memoryList!=null) {
				for (MemoryIO memory : memoryList) {
					createMemoryCheckResults(memory);
				}
			}
			if (ioList!=null) {
				for (MemoryIO io : ioList) {
					createMemoryCheckResults(io);
				}
			}

			// Scripts and descriptor-level checks can return results without an id. This pass
			// gives them the same id a register view gets, so each finding can be tied to its
			// register.
			generateResultIds(system, devices, memoryList, ioList);

			// The architecture "x86" and format "1.0" are fixed arguments to the writer in both
			// modes.
			String checkResultsFile = fm.writeCheckResults(scanFile, checkRulesFileName, "x86", "1.0", results, sbDebug);
			if (sbDebug.length()>0) {
				this.log.debug(sbDebug.toString());
			}
			return checkResultsFile;
		}
		else {
			// The loaded file replaces any rule set from an earlier run, and its name is recorded
			// as the rule file.
			checkRuleSet = fm.loadCheckRulesFile(checkFile);
			this.checkRulesFileName = checkFile;
			// Every rule's script is evaluated with only the system in context, whatever the
			// rule's type. Null or empty returns add nothing.
			for (ArborCheckRule check : checkRuleSet.getCheckRuleList()) {
				List<ArborCheckResult> systemResults = runSystemScript(system, check);
				if (systemResults!=null && systemResults.size()>0) {
					results.addAll(systemResults);
				}
			}
			// Ids are assigned here too, so script results that name a register get the same ids
			// as in the descriptor mode.
			generateResultIds(system, devices, memoryList, ioList);
			String checkResultsFile = fm.writeCheckResults(scanFile, checkRulesFileName, "x86", "1.0", results, sbDebug);
			if (sbDebug.length()>0) {
				this.log.debug(sbDebug.toString());
			}
			return checkResultsFile;
		}
	}

	/**
	 * For each result whose id is missing and whose regStart is set, this rebuilds the register
	 * view id. For PCI, the device is found by bdf and the register by start; for memory and IO,
	 * the descriptor id is matched against bdf. For PCI with address "0", safe id "X", rStart 16
	 * and a header register spanning 16 to 19, the id becomes "X_header__16_19". That is the same
	 * string createCheckResults builds for that register. Results of any other type, or with no
	 * matching device or descriptor, get "".
	 */
	private void generateResultIds(ArborSystem system, List<BaseDevice> devices, List<MemoryIO> memoryList, List<MemoryIO> ioList) {
		DecodeLoader decodeLoader = new DecodeLoader();
		StringBuffer sbDebug = new StringBuffer();
		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		for (ArborCheckResult result : results) {
			// Results with no regStart are skipped and keep whatever id they had.
			if (StringUtils.isEmpty(result.getId())) {
				String id = "";
				String regstart = result.getRegStart();
				Integer rStop = null;
				String regstop = result.getRegStop();
				if (regstart==null) {
					continue;
				}
				// rStop starts as the parsed regStop, if any. It is replaced by the stop of any
				// register whose start equals rStart, and stays null if neither exists, which puts
				// "null" into the id.
				Integer rStart = arborTool.parseInteger(regstart);
				if (regstop!=null) {
					rStop = arborTool.parseInteger(regstop);
				}

				// The outer test lets empty ids through, but only a null id is rebuilt here, so an
				// id already set to an empty string is left unchanged.
				if (result.getId()==null) {
					if (ArborCheckResult.TYPE_PCI.equalsIgnoreCase(result.getType())) {
						PCIDevice pciDevice = null;
						for (BaseDevice device : devices) {
							// There is no break, so if several devices share the bdf, the last one
							// in the list wins.
							if (((PCIDevice)device).getId().equalsIgnoreCase(result.getBdf())) {
								pciDevice = (PCIDevice)device;
							}
						}
						if (pciDevice!=null) {
							String address = result.getAddress();
							// An empty address marks a result from a full decode descriptor, whose
							// start address is blanked in createCheckResults.
							if (StringUtils.isEmpty(address)) {
								List<DecodeDescriptor> descriptors = decodeLoader.loadPciDeviceDecodeDescriptors(pciDevice, true, sbDebug);
								if (descriptors.size()>0) {
									// When several "pci" descriptors are loaded, each overwrites
									// id, so the last one decides it. An id such as "00:1f.3"
									// becomes "00_1f_3".
									for (DecodeDescriptor descriptor : descriptors) {
										if (descriptor.getType().equals("pci")) {
											List<ArborRegister> registers = descriptor.getArborRegisters();
											for (ArborRegister reg : registers) {
												if (rStart.equals(reg.getStart())) {
													rStop = reg.getStop();
												}
											}
											id = descriptor.getId();
											id = id.replace(":", "_").replace("!","_").replace(".","_");
										}
									}
								}
							} else if (!"0".equalsIgnoreCase(address)) {
								// The address was written in decimal by String.valueOf in
								// createCheckResults, so it is parsed as decimal. A non-numeric
								// address throws NumberFormatException.
								int addr = Integer.parseInt(address);
								for (CapabilityPointer cap : pciDevice.getCapabilities()) {
									if (addr == cap.getAddress()) {
										List<ArborRegister> registers = cap.getDescriptor().getArborRegisters();
										for (ArborRegister reg : registers) {
											if (rStart.equals(reg.getStart())) {
												rStop = reg.getStop();
											}
										}
										id = pciDevice.getSafeId() + "_cap_" + cap.getDescriptor().getId();
										break;
									}
								}
								// Extended capabilities are searched even after a capability
								// match. One at the same address would overwrite the "_cap_" id
								// with an "_ecap_" id.
								for (CapabilityPointer cap : pciDevice.getExtendedCapabilities()) {
									if (addr == cap.getAddress()) {
										List<ArborRegister> registers = cap.getDescriptor().getArborRegisters();
										for (ArborRegister reg : registers) {
											if (rStart.equals(reg.getStart())) {
												rStop = reg.getStop();
											}
										}
										id = pciDevice.getSafeId() + "_ecap_" + cap.getDescriptor().getId();
										break;
									}
								}
							} else {
								// Address "0" means the result came from the configuration header,
								// whose descriptor is always the device's header descriptor.
								id = pciDevice.getSafeId() + "_header_";
								List<ArborRegister> registers = pciDevice.getHeaderDescriptor().getArborRegisters();
								for (ArborRegister reg : registers) {
									if (rStart.equals(reg.getStart())) {
										rStop = reg.getStop();
									}
								}
							}
							// The separator appended here follows the trailing "_" of "_header_",
							// which is why header ids carry a double underscore.
							id += "_" + rStart + "_" + rStop;
						}
					} else if (ArborCheckResult.TYPE_MEMORY.equalsIgnoreCase(result.getType()) ||
							ArborCheckResult.TYPE_IO.equalsIgnoreCase(result.getType()) ||
							ArborCheckResult.TYPE_NVME.equalsIgnoreCase(result.getType()) ||
							ArborCheckResult.TYPE_AHCI.equalsIgnoreCase(result.getType()) ||
							ArborCheckResult.TYPE_XHCI.equalsIgnoreCase(result.getType())) {
						MemoryIO memoryIo = null;
						// Memory and IO results are matched by descriptor id against the result's
						// bdf. Entries without a descriptor are skipped. If nothing matches, the
						// id is set to "".
						List<MemoryIO> memoryIoList = new ArrayList<MemoryIO>();
						// The two lists are merged so that any of the five memory-like types can
						// be found in either one.
						if (memoryList!=null) {
							memoryIoList.addAll(memoryList);
						}
						if (ioList!=null) {
							memoryIoList.addAll(ioList);
						}
						for (MemoryIO memory : memoryIoList) {
							DecodeDescriptor desc = memory.getDescriptor();
							if (desc==null) {
								continue;
							}
							String bdf = desc.getId();
							if (bdf.equalsIgnoreCase(result.getBdf())) {
								List<ArborRegister> registers = desc.getArborRegisters();
								for (ArborRegister reg : registers) {
									if (rStart.equals(reg.getStart())) {
										rStop = reg.getStop();
									}
								}
								memoryIo = memory;
								id = memoryIo.getSafeId() + "_" + rStart + "_" + rStop;
								break;
							}
						}
					}
					// Reached for every result with a null id, so unmatched results end up with ""
					// rather than null.
					result.setId(id);
				}
			}
		}
	}

	/**
	 * The local list shadows the field, so "this.results" is needed to append to the shared list.
	 */
	private void createSystemCheckResults(ArborSystem system, ArborCheckRule check) {
		List<ArborCheckResult> results = runSystemScript(system, check);
		if (results!=null) {
			for (ArborCheckResult result : results) {
				this.results.add(result);
			}
		}
	}

	/**
	 * Checks the header descriptor, then each capability and extended capability with its own tag.
	 * After that it checks the device's full decode descriptors, loaded afresh with DecodeLoader.
	 */
	private void createDeviceCheckResults(ArborSystem system, BaseDevice device) {
		PCIDevice pciDevice = (PCIDevice) device;
		DecodeDescriptor header = pciDevice.getHeaderDescriptor();
		createCheckResults(system, pciDevice, header, pciDevice.getSafeId(), null, "header");

		for (CapabilityPointer cap : pciDevice.getCapabilities()) {
			createCheckResults(system, pciDevice, cap.getDescriptor(), pciDevice.getSafeId(), cap, "cap");
		}

		for (CapabilityPointer cap : pciDevice.getExtendedCapabilities()) {
			createCheckResults(system, pciDevice, cap.getDescriptor(), pciDevice.getSafeId(), cap, "ecap");
		}

		// Load full decode
		DecodeLoader decodeLoader = new DecodeLoader();
		StringBuffer sbDebug = new StringBuffer();
		List<DecodeDescriptor> descriptors = decodeLoader.loadPciDeviceDecodeDescriptors(pciDevice, true, sbDebug);
		if (descriptors.size()>0) {
			for (DecodeDescriptor descriptor : descriptors) {
				if (descriptor.getType().equals("pci")) {
					// && binds tighter than ||, so the test reads (standardChecks and a standard
					// entry) or (customChecks and a non-standard entry). A descriptor passes if
					// either flag covers its kind.
					if (this.standardChecks
							&& descriptor.getArborIndexEntry().isStandard()
							|| (this.customChecks
							&& !descriptor.getArborIndexEntry().isStandard())) {
						String id = descriptor.getId();
						// A decode id such as "00:1f.3" becomes "00_1f_3". No type tag is passed,
						// so the view id prefix is that id followed by "_".
						id = id.replace(":", "_").replace("!","_").replace(".","_");
						createCheckResults(system, pciDevice, descriptor, id, null, "");
					}
				} else if (descriptor.getType().equals("memory") || descriptor.getType().equals("io")) {
				}
			}
		}
	}

	/**
	 * Runs, in order, descriptor-level, register-level, field-level and value-level checks for one
	 * descriptor, stamping each result with the PCI type, the bdf, the start address and a view
	 * id. With a capability at 64, safe id "X" and descriptor id "D", the prefix is "X_cap_D_" and
	 * the address is "64". For the header, the prefix is "X_header__" and the address is "0".
	 */
	private void createCheckResults(ArborSystem system, PCIDevice device, DecodeDescriptor desc, String id, CapabilityPointer cp, String type) {

		// Register reads are relative to this offset, so capability registers are read from the
		// capability's own position in the configuration space.
		int offset = (cp==null)?0:cp.getAddress();
		String startAddress = String.valueOf(offset);
		if (type.length()!=0) {
			id = id.concat("_" + type + "_");
			if (cp!=null) {
				id = id.concat(cp.getDescriptor().getId());
			}
		} else {
			// Full decode descriptors have no tag, so their results carry an empty address.
			// generateResultIds uses that to pick the decode-descriptor path.
			startAddress = "";
		}
		id = id.concat("_");
		String title = device.getId();

		if (!Validator.isNullOrEmpty(desc.getUseChecks())) {
			String[] checks = StringUtils.split(desc.getUseChecks(), ",");
			for (String check : checks) {
				List<ArborCheckResult> deviceResults = null;
				// Descriptor-level names are looked up in the engine's rule set first and then in
				// the descriptor's own rule set. Register, field and value names are looked up
				// only in the engine's rule set.
				if (checkRuleSet.getCheck(check) != null) {
					deviceResults = createDeviceResult(system, device, cp, checkRuleSet.getCheck(check));
				} else if (desc.getCheckRuleSet() != null && desc.getCheckRuleSet().getCheck(check) != null) {
					deviceResults = createDeviceResult(system, device, cp, desc.getCheckRuleSet().getCheck(check));
				}
				if (deviceResults != null) {
					for (ArborCheckResult result : deviceResults) {
						result.setType(ArborCheckResult.TYPE_PCI);
						result.setBdf(device.getId());
						result.setAddress(startAddress);
						if (!StringUtils.isEmpty(result.getRegStop())) {
							// The id is set only when the script gave a regStop. The "h" suffixes
							// are stripped, so "10h" to "13h" under prefix "X_header__" gives
							// "X_header__10_13". Results without a regStop are left for
							// generateResultIds.
							String viewId = id + result.getRegStart().replace("h","") + "_" + result.getRegStop().replace("h","");
							result.setId(viewId);
						}
						results.add(result);
					}
				}
			}
		}

		List<ArborRegister> registers = desc.getArborRegisters();
		for (ArborRegister reg : registers) {
			// Built from decimal start and stop, so a register at 16 to 19 gives the suffix
			// "16_19". All results for this register and its fields share it.
			String viewid = id + String.valueOf(reg.getStart()) + "_" + String.valueOf(reg.getStop());
			// Display form of the start offset: 16 becomes "10h".
			String regStartHex = Integer.toHexString(reg.getStart()).concat("h");
			String regName = (reg.getName()!=null) ? reg.getName() : "";
			String regTitle = title.concat(" - ").concat(regName).concat(" ").concat(regStartHex);
			// First check register
			if (!Validator.isNullOrEmpty(reg.getUseChecks())) {
				// perform checks on registers
				String[] checks = StringUtils.split(reg.getUseChecks(), ",");

				for (String check : checks) {
					if (checkRuleSet.getCheck(check) == null) {
					} else {
						// The register is read only when a matching rule exists, and again for
						// each matching rule.
						Long regValue = device.getRegisters(reg.getStart(), reg.getStop(), offset);
						List<ArborCheckResult> regResults = createRegResult(regValue, system, device, reg, cp, checkRuleSet.getCheck(check));
						if (regResults != null) {
							for (ArborCheckResult result : regResults) {
								result.setType(ArborCheckResult.TYPE_PCI);
								result.setBdf(device.getId());
								result.setRegStart(regStartHex);
								result.setFieldStart("");
								result.setTitle(regTitle);
								result.setAddress(startAddress);
								result.setValue(regValue);
								result.setId(viewid);
								results.add(result);
							}
						}
					}
				}
			}
			List<ArborFieldMap> fieldmaps = reg.getFieldMaps();
			for (ArborFieldMap fields : fieldmaps) {
				for (ArborField field : fields.getFields()) {
					String fieldName = (field.getName()!=null)?field.getName():"";
					String fieldTitle = regTitle.concat(" - ").concat(fieldName);
					// Unlike regStartHex, the field start carries no "h" suffix: 5 becomes "5".
					String fieldStartHex = Integer.toHexString(field.getStart());
					Long fieldValue = null;
					// Read for every field, even one without checks, because value checks below
					// compare against it.
					fieldValue = device.getRegisterAndField(reg.getStart(), reg.getStop(), field.getStart(), field.getStop(), offset);
					if (!Validator.isNullOrEmpty(field.getUseChecks())) {
						// perform checks
						String[] checks = StringUtils.split(field.getUseChecks(), ",");

						for (String check : checks) {
							if (checkRuleSet.getCheck(check) == null) {
							} else {
								List<ArborCheckResult> fieldResults = createFieldResults(fieldValue, system, device, reg, field, cp, checkRuleSet.getCheck(check));
								if (fieldResults != null) {
									for (ArborCheckResult result : fieldResults) {
										result.setType(ArborCheckResult.TYPE_PCI);
										result.setBdf(device.getId());
										result.setRegStart(regStartHex);
										result.setFieldStart(fieldStartHex);
										result.setTitle(fieldTitle);
										result.setValue(fieldValue);
										result.setAddress(startAddress);
										result.setId(viewid);
										results.add(result);
									}
								}
							}
						}
					}

					// Value checks
					List<ArborValue> values = field.getValues();
					for (ArborValue value : values) {
						if (!Validator.isNullOrEmpty(value.getUseChecks())) {
							String[] checks = StringUtils.split(value.getUseChecks(), ",");

							for (String check : checks) {
								if (checkRuleSet.getCheck(check) == null) {
								} else {
									List<ArborCheckResult> valueResults = createValueResult(fieldValue, system, reg, device, field, value, cp, checkRuleSet.getCheck(check));
									if (valueResults != null) {
										for (ArborCheckResult result : valueResults) {
											result.setType(ArborCheckResult.TYPE_PCI);
											result.setBdf(device.getId());
											result.setRegStart(regStartHex);
											result.setFieldStart(fieldStartHex);
											result.setTitle(fieldTitle);
											result.setValue(fieldValue);
											result.setAddress(startAddress);
											result.setId(viewid);
											results.add(result);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as the PCI version, for one memory or IO range, without an offset. The result type
	 * is the index entry's tag when one is set, otherwise the scan type. Ranges without a
	 * descriptor produce nothing.
	 */
	private void createMemoryCheckResults(MemoryIO memoryIo) {
		DecodeDescriptor desc = memoryIo.getDescriptor();
		if (desc==null) return;
		// Memory view ids are the safe id, then start and stop, such as "M_16_19". This matches
		// what generateResultIds rebuilds for memory-like types.
		String id = memoryIo.getSafeId().concat("_");
		// The descriptor id goes into bdf, which generateResultIds matches against descriptor ids
		// for memory and IO results.
		String bdf = desc.getId();
		String title = memoryIo.getName();
		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		// The scan address is normalised by stripping any "h" suffix, reformatting, and then
		// re-appending "h". IO ranges have a port and no scan address: their address stays empty,
		// as ArborMemoryIOTool keys them.
		String scanAddressFormatted = "";
		if (memoryIo.getScanAddress() != null) {
			String scanAddress = memoryIo.getScanAddress().replace("h", "");
			scanAddressFormatted = arborTool.formatRegisterHexType2(scanAddress) + "h";
		}

		if (!Validator.isNullOrEmpty(desc.getUseChecks())) {
			String[] checks = StringUtils.split(desc.getUseChecks(), ",");
			for (String check : checks) {
			}
		}

		List<ArborRegister> registers = desc.getArborRegisters();
		for (ArborRegister reg : registers) {
			String viewid = id + String.valueOf(reg.getStart()) + "_" + String.valueOf(reg.getStop());
			String regStartHex = Integer.toHexString(reg.getStart()).concat("h");
			String regName = (reg.getName()!=null) ? reg.getName() : "";
			String regTitle = title.concat(" - ").concat(regName).concat(" ").concat(regStartHex);
			// First check register
			if (!Validator.isNullOrEmpty(reg.getUseChecks())) {
				// perform checks on registers
				String[] checks = StringUtils.split(reg.getUseChecks(), ",");

				for (String check : checks) {
					if (checkRuleSet.getCheck(check) == null) {
					} else {
						Long regValue = memoryIo.getRegisters(reg.getStart(), reg.getStop());
						List<ArborCheckResult> regResults = createMemoryRegResult(regValue, reg, memoryIo, checkRuleSet.getCheck(check));
						if (regResults != null) {
							String type;
							if (memoryIo.getArborIndexEntry()!=null && !StringUtils.isEmpty(memoryIo.getArborIndexEntry().getTag())) {
								type = memoryIo.getArborIndexEntry().getTag();
							} else {
								type = memoryIo.getScanType();
							}
							for (ArborCheckResult result : regResults) {
								result.setType(type);
								result.setAddress(scanAddressFormatted);
								result.setBdf(bdf);
								result.setRegStart(regStartHex);
								result.setFieldStart("");
								result.setTitle(regTitle);
								result.setValue(regValue);
								result.setId(viewid);
								// Each result overwrites the range's severity, so after the loops
								// the range holds the severity of the last result added.
								memoryIo.setSeverity(result.getSeverity());
								results.add(result);
							}
						}
					}
				}
			}
			List<ArborFieldMap> fieldmaps = reg.getFieldMaps();
			for (ArborFieldMap fields : fieldmaps) {
				for (ArborField field : fields.getFields()) {
					String fieldName = (field.getName()!=null)?field.getName():"";
					String fieldTitle = regTitle.concat(" - ").concat(fieldName);
					String fieldStartHex = Integer.toHexString(field.getStart());
					Long fieldValue = memoryIo.getRegisterAndField(reg.getStart(), reg.getStop(), field.getStart(), field.getStop());
					if (!Validator.isNullOrEmpty(field.getUseChecks())) {
						// perform checks
						String[] checks = StringUtils.split(field.getUseChecks(), ",");

						for (String check : checks) {
							if (checkRuleSet.getCheck(check) == null) {
							} else {
								List<ArborCheckResult> fieldResults = createMemoryFieldResult(fieldValue, field, memoryIo, checkRuleSet.getCheck(check));
								if (fieldResults != null) {
									String type;
									if (memoryIo.getArborIndexEntry()!=null && !StringUtils.isEmpty(memoryIo.getArborIndexEntry().getTag())) {
										type = memoryIo.getArborIndexEntry().getTag();
									} else {
										type = memoryIo.getScanType();
									}
									for (ArborCheckResult result : fieldResults) {
										result.setType(type);
										result.setAddress(scanAddressFormatted);
										result.setBdf(bdf);
										result.setRegStart(regStartHex);
										result.setFieldStart(fieldStartHex);
										result.setValue(fieldValue);
										result.setTitle(fieldTitle);
										result.setId(viewid);
										memoryIo.setSeverity(result.getSeverity());
										results.add(result);
									}
								}
							}
						}
					}

					// Value checks
					List<ArborValue> values = field.getValues();
					for (ArborValue value : values) {
						if (!Validator.isNullOrEmpty(value.getUseChecks())) {
							String[] checks = StringUtils.split(value.getUseChecks(), ",");

							for (String check : checks) {
								if (checkRuleSet.getCheck(check) == null) {
								} else {
									List<ArborCheckResult> valueResults = createMemoryValueResult(fieldValue, value, memoryIo, checkRuleSet.getCheck(check));
									if (valueResults != null) {
										String type;
										if (memoryIo.getArborIndexEntry()!=null && !StringUtils.isEmpty(memoryIo.getArborIndexEntry().getTag())) {
											type = memoryIo.getArborIndexEntry().getTag();
										} else {
											type = memoryIo.getScanType();
										}
										for (ArborCheckResult result : valueResults) {
											result.setType(type);
											result.setAddress(scanAddressFormatted);
											result.setBdf(bdf);
											result.setRegStart(regStartHex);
											result.setFieldStart(fieldStartHex);
											result.setTitle(fieldTitle);
											result.setValue(fieldValue);
											result.setId(viewid);
											memoryIo.setSeverity(result.getSeverity());
											results.add(result);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only script rules give descriptor-level results; any other rule type yields null and adds
	 * nothing.
	 */
	private List<ArborCheckResult> createDeviceResult(ArborSystem system, PCIDevice device, CapabilityPointer cp, ArborCheckRule check) {
		if ("script".equals(check.getType())) {
			return runDeviceScript(system, device, cp, check);
		}
		return null;
	}

	/**
	 * A "reserved" rule reports a non-zero value. "valuematch" passes the value as both bounds,
	 * and since any value lies between itself and itself, it reports every register it is named
	 * on. Script rules return the script's own list unchanged, and unknown types return null.
	 * Non-script checks need a non-null value.
	 */
	private List<ArborCheckResult> createRegResult(
			Long regValue, ArborSystem system, PCIDevice device, ArborRegister reg, CapabilityPointer cp, ArborCheckRule check) {
		ArborCheckResult cr = new ArborCheckResult();
		boolean hasError = false;
		if ("reserved".equals(check.getType())) {
			hasError = checkReserved(regValue);
		} else if ("valuematch".equals(check.getType())) {
			hasError = checkValueMatch(regValue, regValue, regValue);
		} else if ("script".equals(check.getType())) {
			return runRegisterScript(system, device, reg, cp, check);
		} else {
			return null;
		}
		if (hasError) {
			cr.setDescription(check.getDescription());
			cr.setCheckRuleFile(this.checkRulesFileName);
			cr.setCheckRuleType(check.getType());
			cr.setCheckRuleName(check.getName());
			cr.setSeverity(check.getSeverity());
			return resultAsList(cr);
		}
		return null;
	}

	/**
	 * Same dispatch as createRegResult; script rules get only the range and register in context.
	 */
	private List<ArborCheckResult> createMemoryRegResult(
			Long regValue, ArborRegister reg, MemoryIO memoryIo, ArborCheckRule check) {
		ArborCheckResult cr = new ArborCheckResult();
		boolean hasError = false;
		if ("reserved".equals(check.getType())) {
			hasError = checkReserved(regValue);
		} else if ("valuematch".equals(check.getType())) {
			hasError = checkValueMatch(regValue, regValue, regValue);
		} else if ("script".equals(check.getType())) {
			return runMemoryRegisterScript(memoryIo, reg, check);
		} else {
			return null;
		}
		if (hasError) {
			cr.setDescription(check.getDescription());
			cr.setCheckRuleFile(this.checkRulesFileName);
			cr.setCheckRuleType(check.getType());
			cr.setCheckRuleName(check.getName());
			cr.setSeverity(check.getSeverity());
			return resultAsList(cr);
		}
		return null;
	}


	/**
	 * Same dispatch as createRegResult, applied to the extracted field value, and the same holds
	 * there for "valuematch".
	 */
	private List<ArborCheckResult> createFieldResults(Long fieldValue, ArborSystem system, PCIDevice device, ArborRegister register, ArborField field, CapabilityPointer cp, ArborCheckRule check) {
		ArborCheckResult cr = new ArborCheckResult();
		boolean hasError = false;
		if ("reserved".equals(check.getType())) {
			hasError = checkReserved(fieldValue);
		} else if ("valuematch".equals(check.getType())) {
			hasError = checkValueMatch(fieldValue, fieldValue, fieldValue);
		} else if ("script".equals(check.getType())) {
			return runFieldScript(system, device, register, field, cp, check);
		} else {
			return null;
		}
		if (hasError) {
			cr.setDescription(check.getDescription());
			cr.setCheckRuleFile(this.checkRulesFileName);
			cr.setCheckRuleType(check.getType());
			cr.setCheckRuleName(check.getName());
			cr.setSeverity(check.getSeverity());
			return resultAsList(cr);
		}
		return null;
	}

	/**
	 * Memory counterpart of createFieldResults; its script context holds the range and the field.
	 */
	private List<ArborCheckResult> createMemoryFieldResult(Long fieldValue, ArborField field, MemoryIO memoryIo, ArborCheckRule check) {
		ArborCheckResult cr = new ArborCheckResult();
		boolean hasError = false;
		if ("reserved".equals(check.getType())) {
			hasError = checkReserved(fieldValue);
		} else if ("valuematch".equals(check.getType())) {
			hasError = checkValueMatch(fieldValue, fieldValue, fieldValue);
		} else if ("script".equals(check.getType())) {
			return runMemoryFieldScript(memoryIo, field, check);
		} else {
			return null;
		}
		if (hasError) {
			cr.setDescription(check.getDescription());
			cr.setCheckRuleFile(this.checkRulesFileName);
			cr.setCheckRuleType(check.getType());
			cr.setCheckRuleName(check.getName());
			cr.setSeverity(check.getSeverity());
			return resultAsList(cr);
		}
		return null;
	}

	/**
	 * Here "valuematch" compares the field with the range named by the value's id, and reports a
	 * result when the field falls inside it. For PCI fields, the result also carries the title and
	 * view id of the register.
	 */
	private List<ArborCheckResult> createValueResult(Long fieldValue, ArborSystem system, ArborRegister register, PCIDevice device, ArborField field, ArborValue value, CapabilityPointer cp, ArborCheckRule check) {
		ArborCheckResult cr = new ArborCheckResult();
		boolean hasError = false;
		if ("reserved".equals(check.getType())) {
			hasError = checkReserved(fieldValue);
		} else if ("valuematch".equals(check.getType())) {
			String id = value.getId();
			long valueStart = 0;
			long valueStop = 0;
			// "01b:11b" reads as binary 1 to 3, and "0Ah:1Fh" as hex 10 to 31; other ids such as
			// "5:9" are read as decimal. The binary test looks at the first part, while the hex
			// test looks at the end of the whole id. An id with nothing after the colon has no
			// second part and throws.
			if (id.contains(":")) {
				String[] range = id.split(":");
				if (range[0].endsWith("b")) {
					valueStart = Long.parseLong(StringUtils.getLeft(range[0], range[0].length()-1), 2);
					valueStop = Long.parseLong(StringUtils.getLeft(range[1], range[1].length()-1), 2);
				} else if (id.endsWith("h")) {
					valueStart = Long.parseLong(StringUtils.getLeft(range[0], range[0].length()-1), 16);
					valueStop = Long.parseLong(StringUtils.getLeft(range[1], range[1].length()-1), 16);
				} else {
					valueStart = Long.parseLong(range[0], 10);
					valueStop = Long.parseLong(range[1], 10);
				}
			} else {
				// Without a colon, the value's own number is both bounds, so only an exact match
				// is reported.
				valueStart = valueStop = value.getValue();
			}
			hasError = checkValueMatch(fieldValue, valueStart, valueStop);
		} else if ("script".equals(check.getType())) {
			return runValueScript(system, device, register, field, value, cp, check);
		} else {
			return null;
		}
		if (hasError) {
			cr.setDescription(check.getDescription());
			cr.setCheckRuleFile(this.checkRulesFileName);
			cr.setCheckRuleType(check.getType());
			cr.setCheckRuleName(check.getName());
			cr.setSeverity(check.getSeverity());
			return resultAsList(cr);
		}
		return null;
	}

	/**
	 * Same range parsing and matching as createValueResult. Script rules get only the range and
	 * the value in context.
	 */
	private List<ArborCheckResult> createMemoryValueResult(Long fieldValue, ArborValue value, MemoryIO memoryIo, ArborCheckRule check) {
		ArborCheckResult cr = new ArborCheckResult();
		boolean hasError = false;
		if ("reserved".equals(check.getType())) {
			hasError = checkReserved(fieldValue);
		} else if ("valuematch".equals(check.getType())) {
			String id = value.getId();
			long valueStart = 0;
			long valueStop = 0;
			if (id.contains(":")) {
				String[] range = id.split(":");
				if (range[0].endsWith("b")) {
					valueStart = Long.parseLong(StringUtils.getLeft(range[0], range[0].length()-1), 2);
					valueStop = Long.parseLong(StringUtils.getLeft(range[1], range[1].length()-1), 2);
				} else if (id.endsWith("h")) {
					valueStart = Long.parseLong(StringUtils.getLeft(range[0], range[0].length()-1), 16);
					valueStop = Long.parseLong(StringUtils.getLeft(range[1], range[1].length()-1), 16);
				} else {
					valueStart = Long.parseLong(range[0], 10);
					valueStop = Long.parseLong(range[1], 10);
				}
			} else {
				valueStart = valueStop = value.getValue();
			}
			hasError = checkValueMatch(fieldValue, valueStart, valueStop);
		} else if ("script".equals(check.getType())) {
			return runMemoryValueScript(memoryIo, value, check);
		} else {
			return null;
		}
		if (hasError) {
			cr.setDescription(check.getDescription());
			cr.setCheckRuleFile(this.checkRulesFileName);
			cr.setCheckRuleType(check.getType());
			cr.setCheckRuleName(check.getName());
			cr.setSeverity(check.getSeverity());
			return resultAsList(cr);
		}
		return null;
	}

	/**
	 * Wraps a result in a new single-element list so that rule and script results share one return
	 * shape.
	 */
	private List<ArborCheckResult> resultAsList(ArborCheckResult cr) {
		List<ArborCheckResult> results = new ArrayList<ArborCheckResult>();
		results.add(cr);
		return results;
	}

	/**
	 * Returns true, meaning a finding, for any non-zero value: 0 gives false and 4 gives true. A
	 * null value throws, since equals is called on it.
	 */
	private boolean checkReserved(Long fieldValue) {

		if (fieldValue.equals(0L)) {
			return false;
		}
		return true;
	}

	/**
	 * Both bounds are inclusive, so 3 matches 1 to 3 and 1 matches 1 to 1. fieldValue is unboxed,
	 * so null throws.
	 */
	private boolean checkValueMatch(Long fieldValue, long valueStart, long valueStop) {
		if ((valueStop>=fieldValue) && (fieldValue>=valueStart)) {
			return true;
		}
		return false;

	}

	/**
	 * An empty language name defaults to JavaScript, and "javascript" in any case maps to it. Any
	 * other name leaves null, which is passed on to evaluate.
	 */
	private ScriptingService.ScriptingLanguage getScriptingLanguage(ArborCheckRule checkRule) {
		ScriptingService.ScriptingLanguage language = null;
		if (Validator.isNullOrEmpty(checkRule.getScriptLanguage())) {
			return ScriptingService.ScriptingLanguage.JavaScript;
		}
		if (checkRule.getScriptLanguage().equalsIgnoreCase("javascript")) {
			language = ScriptingService.ScriptingLanguage.JavaScript;
		}

		return language;
	}

	/**
	 * The device is bound under "bdf"; a capability is added under "cap" or "ecap" when present.
	 */
	private List<ArborCheckResult> runDeviceScript(ArborSystem system, PCIDevice device, CapabilityPointer cp, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("system", system);
		context.setContextItem("bdf", device);
		addCapabilityToContext(cp, context);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * Only the system is bound, so the script must find its own devices and registers from it.
	 */
	private List<ArborCheckResult> runSystemScript(ArborSystem system, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("system", system);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * The key depends on the pointer's type string. A null pointer, or any type other than the two
	 * handled, adds nothing.
	 */
	private void addCapabilityToContext(CapabilityPointer cp, ScriptingContext context) {
		if (cp!=null) {
			if (cp.getType().equals("capability")) {
				context.setContextItem("cap", cp);
			} else if (cp.getType().equals("ecapability")) {
				context.setContextItem("ecap", cp);
			}
		}
	}

	/**
	 * Adds the register to the device-level context so the script can read its bounds and fields.
	 */
	private List<ArborCheckResult> runRegisterScript(ArborSystem system, PCIDevice device, ArborRegister register, CapabilityPointer cp, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("system", system);
		context.setContextItem("bdf", device);
		context.setContextItem("register", register);
		addCapabilityToContext(cp, context);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * Adds the register and field, so the script sees the field within its register.
	 */
	private List<ArborCheckResult> runFieldScript(ArborSystem system, PCIDevice device, ArborRegister register, ArborField field, CapabilityPointer cp, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("system", system);
		context.setContextItem("bdf", device);
		context.setContextItem("register", register);
		context.setContextItem("field", field);
		addCapabilityToContext(cp, context);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * Binds the most items of any script context: system, device, register, field, value, and any
	 * capability.
	 */
	private List<ArborCheckResult> runValueScript(ArborSystem system, PCIDevice device, ArborRegister register, ArborField field, ArborValue value, CapabilityPointer cp, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("system", system);
		context.setContextItem("bdf", device);
		context.setContextItem("register", register);
		context.setContextItem("field", field);
		context.setContextItem("value", value);
		addCapabilityToContext(cp, context);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * Memory scripts get no system. The range is bound under "bdf", the same key PCI scripts use
	 * for the device.
	 */
	private List<ArborCheckResult> runMemoryRegisterScript(MemoryIO memoryIo, ArborRegister register, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("bdf", memoryIo);
		context.setContextItem("register", register);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * Binds the range and the field only; the enclosing register is not in context.
	 */
	private List<ArborCheckResult> runMemoryFieldScript(MemoryIO memoryIo, ArborField field, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("bdf", memoryIo);
		context.setContextItem("field", field);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}

	/**
	 * Binds the range and the value only; neither the field nor the register is in context.
	 */
	private List<ArborCheckResult> runMemoryValueScript(MemoryIO memoryIo, ArborValue value, ArborCheckRule checkRule) {
		ScriptingService scriptingService = new ScriptingService();
		ScriptingContext context = new ScriptingContext();
		context.setContextItem("bdf", memoryIo);
		context.setContextItem("value", value);
		ScriptingService.ScriptingLanguage language = getScriptingLanguage(checkRule);
		return scriptingService.evaluate(checkRule.getScript(), language, context);
	}



	/**
	 * Only compiles the script against the system, without running any rule or touching the shared
	 * results.
	 */
	public String compileScript(String script, ScriptingService.ScriptingLanguage language, ArborSystem system) {
		ScriptingService scriptingService = new ScriptingService();
		return scriptingService.compile(script, language, system);
	}
}
