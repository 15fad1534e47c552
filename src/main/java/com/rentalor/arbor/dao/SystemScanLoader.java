/*
 * Turns scan XML into domain objects for PCI devices, memory and I/O blocks, MSR registers and
 * CPUID leaves. loadSystem parses one file with JDOM and hands the same Document to one loader per
 * section, in a fixed order, each reading its own children of the root. PCI devices are filled
 * byte by byte from config rows and then linked to vendor, class and header descriptors from maps
 * the caller supplies. The MSR and CPUID loaders share the static path resolver in
 * DecodeIndexManager, which they refresh from the web configuration bean before reading. Most
 * loaders catch their own exceptions and return whatever they built up to the failure.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborIndexEntry;
import com.rentalor.arbor.domain.ArborMsrIndexEntry;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.BARSizingData;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.CpuId;
import com.rentalor.arbor.domain.CpuIdLeaf;
import com.rentalor.arbor.domain.CpuIdProcessor;
import com.rentalor.arbor.domain.CpuIdRegister;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.DisplayGroup;
import com.rentalor.arbor.domain.MSR;
import com.rentalor.arbor.domain.MSRRegister;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.MemoryIORange;
import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.domain.PCISubClassProgInterface;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.PCIVendorDevice;
import com.rentalor.arbor.domain.RegisterRepeat;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.EncryptionException;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.mortbay.log.Log;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SystemScanLoader extends BaseLoader {
	

	public SystemScanLoader() {
		super();
	}

	/**
	 * Every external entity the parser asks for is answered with empty input, so a DOCTYPE or
	 * entity reference in a scan never makes the builder read a file or URL.
	 */
	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}
	
	/**
	 * The XML string's root element is itself treated as the device element. The result is null
	 * when parsing fails, when the type attribute is not "pci", or when extractDevice throws
	 * DataConversionException, which is a JDOMException and so is caught here.
	 */
	public PCIDevice loadDevice(String xml, Map<String, PCIVendor> vendorMap, Map<String, PCIClass> classMap, PCIConfigSpace pciConfig) {
    	Document document = null;
    	
    	PCIDevice pciDevice = null;
    	
		try {
			SAXBuilder builder = createBuilder();
			
			document = builder.build(new StringReader(xml));
			Element root = document.getRootElement();
			pciDevice = extractDevice(root, vendorMap, classMap, pciConfig);
			
		}catch(IOException | JDOMException e) {
				e.printStackTrace();
		}
		return pciDevice;
	}


	/**
	 * Section order matters only where one step reads another's result: the PCI timestamp is
	 * copied from the first device after loadDevices returns, and processor fields come from the
	 * first MSR block after loadMsr returns. If parsing fails, the ArborSystem comes back with
	 * whatever had been set before the failure.
	 */
	public ArborSystem loadSystem(String file, Map<String, PCIVendor> vendorMap, Map<String, PCIClass> classMap, PCIConfigSpace pciConfig, Boolean encrypted) {
		ArborSystem system = new ArborSystem();
		InputSource is = null;
		
		InputStream cis = null;
		
		FileInputStream fis = null;
		
		Document document = null;
		try {
			SAXBuilder builder = createBuilder();
			if(encrypted) {

			}
			File f = new File(file);
			document = builder.build(f);
			
			setScanTypeAndAddress(system,document);
			
			// Every device from loadDevices carries the same PCI timestamp, possibly null, so the
			// first device's value stands for the whole PCI section.
			system.getPci().setDevices(loadDevices(document, vendorMap,classMap,pciConfig,encrypted));
			if(system.getPci().getDevices() != null && system.getPci().getDevices().size() > 0) {
				system.getPci().setTimestamp(system.getPci().getDevices().get(0).getTimestamp());
			}
			system.setDisplayGroups(loadDisplayGroups(document, "displayGroups"));
			
			system.setMemoryList(loadMemoryIO(document, "memory"));
			
			system.setIoList(loadMemoryIO(document, "io"));
			
			system.setMsrList(loadMsr(document, "msr"));
			
			system.setCpuIdList(loadCpuId(document, "cpuid"));
			
			// Only the first msr element supplies processor count, type, family and model. With no
			// msr elements these system fields are left unset.
			if(system.getMsrList().size()>0) {
				MSR msr = system.getMsrList().get(0);
				system.setProcessorCount(msr.getCpuCount());
				system.setProcessorType(msr.getProc());
				system.setProcessorFamily(msr.getFamily());
				system.setProcessorModel(msr.getModel());
			}
						
		} 
		catch (IOException | JDOMException | EncryptionException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(fis != null) {
					fis.close();
					fis = null;
				}
				if(cis != null) {
					cis.close();
					cis = null;
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return system;
	}
	
	/**
	 * Groups are keyed by their id attribute, so a later displayGroup with the same id replaces an
	 * earlier one. Groups without an id share the null key, and only the last of them survives.
	 */
	private Map<String, DisplayGroup> loadDisplayGroups(Document document, String elementName) {
		Map<String, DisplayGroup> displayGroups = new HashMap<String, DisplayGroup>();
		
        WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
		DecodeIndexManager.refreshPathResolver(configuration);
		
		try {
			Element root = document.getRootElement();
			
			Element displayGroupsNode = root.getChild("displayGroups");
			if(displayGroupsNode == null) {
				return displayGroups;
			}
			List displayGroupNodes = displayGroupsNode.getChildren("displayGroup");
			if (displayGroupNodes == null || displayGroupNodes.size() == 0) {
				return displayGroups;
			}
			for(int i=0; i<displayGroupNodes.size(); i++){
				Element displayGroupElement = (Element)displayGroupNodes.get(i);
				DisplayGroup group = new DisplayGroup();
				
				if (displayGroupElement.getAttribute("id") != null) {
					group.setId(displayGroupElement.getAttribute("id").getValue());					
				}
				if (displayGroupElement.getAttribute("description") != null) {
					group.setDescription(displayGroupElement.getAttribute("description").getValue());					
				}
				if (displayGroupElement.getAttribute("name") != null) {
					group.setName(displayGroupElement.getAttribute("name").getValue());					
				}
				if (displayGroupElement.getAttribute("type") != null) {
					group.setType(displayGroupElement.getAttribute("type").getValue());					
				}						
				
				displayGroups.put(group.getId(), group);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return displayGroups;
		
	}
	
    /**
     * Each msr child of the root becomes one MSR: its attributes go into the MSR and an
     * ArborMsrIndexEntry, its decode descriptor is loaded, and then each register child collects
     * one data pair per cpu child. The path resolver must be refreshed before the loop because the
     * decode-path lookup below reads it.
     */
    public List<MSR> loadMsr(Document document, String elementName) {
		List<MSR> msrList = new ArrayList<MSR>();

		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		
        WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
		DecodeIndexManager.refreshPathResolver(configuration);

		try {
			Element root = document.getRootElement();

			List msrNodes = root.getChildren("msr");
			if (msrNodes == null || msrNodes.size() == 0) {
				return msrList;
			}
			
			for(int i=0; i<msrNodes.size(); i++){
				Element msrElement = (Element)msrNodes.get(i);
				
				String description = "";
				String family = "";
				String model = "";
				String name = "";
				String proc = "";
				String id = "";
				
				// When numCpus is absent, parseInteger receives null.
				Integer numOfCpus = arborTool.parseInteger((msrElement.getAttribute("numCpus") != null) ? msrElement.getAttribute("numCpus").getValue() : null);
				
				ArborMsrIndexEntry indexEntry = new ArborMsrIndexEntry();
				
				if (msrElement.getAttribute("decode-path") != null) {
					String path = msrElement.getAttribute("decode-path").getValue().replace("\\","/");
					if( path.endsWith("/decode/rentalor") ){
						indexEntry.setFilePath("{docDir}/{normalRentaLorDecodePath}");
					}
					else if( path.endsWith("/decode/rentalor/encrypted") ){
						indexEntry.setFilePath("{appDir}/{encryptedRentaLorDecodePath}");
					}
					else if( path.endsWith("/decode/user") ){
						indexEntry.setFilePath("{docDir}/{normalUserDecodePath}");	
					}
					else {
						indexEntry.setFilePath(path);
					}
					// The resolved path is looked up under the template or raw path just stored,
					// in the resolver refreshed at the top of this method.
					String filePath = DecodeIndexManager.pathResolver.get(indexEntry.getFilePath());
					indexEntry.setResolvedFilePath(filePath);
				}
				if (msrElement.getAttribute("decode-file") != null) {
					indexEntry.setFileName(msrElement.getAttribute("decode-file").getValue());
				}
				if( msrElement.getAttribute("decode") != null ){
					name = msrElement.getAttribute("decode").getValue();
				}
				if (msrElement.getAttribute("description") != null) {
					description = msrElement.getAttribute("description").getValue();
				}
				if (msrElement.getAttribute("id") != null) {
					id = msrElement.getAttribute("id").getValue();
				}
				if (msrElement.getAttribute("proc") != null) {
					proc = msrElement.getAttribute("proc").getValue();
					indexEntry.setProc(proc);
				}

				if (msrElement.getAttribute("model") != null) {
					model = msrElement.getAttribute("model").getValue();
					indexEntry.setModel(model);
				}

				if (msrElement.getAttribute("family") != null) {
					family = msrElement.getAttribute("family").getValue();
					indexEntry.setFamily(family);
				}

				// The MSR joins the list before it is filled, and the catch sits outside the loop.
				// An exception therefore ends the parse of all remaining msr elements, but it
				// keeps this partly filled MSR and the ones before it.
				MSR msr = new MSR();
				msrList.add(msr);
				
				msr.setCpuCount(numOfCpus);
				msr.setDescription(description);
				msr.setFamily(family);
				msr.setId(id);
				msr.setModel(model);
				msr.setName(name);
				msr.setProc(proc);
				msr.setArborIndexEntry(indexEntry);
				
				// The descriptor is loaded only after name, proc, family, model and the index
				// entry are set, because the MSR is the loader's only input apart from the debug
				// buffer.
				DecodeLoader dl = new DecodeLoader();
				StringBuffer sbDebug = new StringBuffer();
				
				DecodeDescriptor msrDesc = dl.loadMsrDecodeDescriptor(msr, sbDebug);
				msr.setDescriptor(msrDesc);
				
				List msrRegisterElements = msrElement.getChildren("register");
				for(int n=0; n<msrRegisterElements.size(); n++){
					Element msrRegisterElement = (Element)msrRegisterElements.get(n);	
					
					// A register whose address is missing, or which parseLong turns into null, is
					// skipped along with all its cpu data.
					Long msrNumber = arborTool.parseLong((msrRegisterElement.getAttribute("address") != null) ? msrRegisterElement.getAttribute("address").getValue() : null);
					
					if(msrNumber != null) {
						List<Element> cpuList = msrRegisterElement.getChildren("cpu");	
						MSRRegister msrReg = new MSRRegister(msrNumber);
						msr.addRegister(msrReg);
						
						for( Element cpu : cpuList ){
							// The two 8-character halves are cut from the text with spaces removed
							// and parsed as hex. The right half goes in as dataHigh and the left
							// half as dataLow. Eight hex digits always fit in a long, so these
							// parses cannot overflow.
							String data = StringUtils.replace(cpu.getValue()," ",""); // get rid of spaces in data.
							
							String highData = StringUtils.getRight(data, 8);
							String lowData = StringUtils.getLeft(data, 8);
							
							try {
								long dataHigh = Long.parseLong(highData, 16);
								long dataLow = Long.parseLong(lowData, 16);
								
								msrReg.addCpuData(dataLow, dataHigh);
								
								data = cpu.getValue();
								// The 11-character pieces are cut from the original spaced text.
								// Eleven is the width of four hex pairs joined by three single
								// spaces, so when the data is written as byte pairs each piece
								// covers the same half as the 8-digit parse above.
								highData = StringUtils.getRight(data, 11);
								lowData = StringUtils.getLeft(data, 11);
								
								msrReg.addFormatedHexData(highData + " " + lowData); // add back the space
								
							}catch(NumberFormatException e) {
								// An empty or non-hex value still adds one entry, marked with -1
								// and "Not Valid", so each register keeps exactly one entry per
								// cpu element in document order.
								msrReg.addCpuData(-1L, -1L);
								msrReg.addFormatedHexData("Not Valid");
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return msrList;
	}
    /**
     * Each cpuid child of the root becomes one CpuId. Its cpu children become processors, each
     * with leaves built from leaf elements, and each leaf holds registers built from data
     * elements. Register names come from the decode descriptor, which is loaded once for each
     * cpuid block.
     */
    public List<CpuId> loadCpuId(Document document, String elementName) {
		List<CpuId> cpuIdList = new ArrayList<CpuId>();

		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		
        WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
		DecodeIndexManager.refreshPathResolver(configuration);
		
		try {
			Element root = document.getRootElement();

			List cpuIdNodes = root.getChildren("cpuid");
			if (cpuIdNodes == null || cpuIdNodes.size() == 0) {
				return cpuIdList;
			}
			
			for(int i=0; i<cpuIdNodes.size(); i++){
				Element cpuIdElement = (Element)cpuIdNodes.get(i);
				
				CpuId cpuId = new CpuId();
				cpuIdList.add(cpuId);
				
				List cpuIdProcessorElements = cpuIdElement.getChildren("cpu");
				for(int processorIndex=0; processorIndex<cpuIdProcessorElements.size(); processorIndex++){
					Element cpuIdProcessorElement = (Element)cpuIdProcessorElements.get(processorIndex);
					
					// The id attribute is required. If it is missing, the NullPointerException
					// reaches the outer catch and ends the parse of every remaining cpuid block.
					// An id that parseLong turns into null skips this processor.
					Long cpuCount = arborTool.parseLong(cpuIdProcessorElement.getAttribute("id").getValue());
					if(cpuCount != null) {
							
							String family = "";
							String model = "";
							String proc = "";
							if (cpuIdProcessorElement.getAttribute("proc") != null) {
								proc = cpuIdProcessorElement.getAttributeValue("proc");
								
							}
							if (cpuIdProcessorElement.getAttribute("model") != null) {
								model = cpuIdProcessorElement.getAttributeValue("model");
							}
							if (cpuIdProcessorElement.getAttribute("family") != null) {
								family = cpuIdProcessorElement.getAttributeValue("family");
							}
							
							CpuIdProcessor processor  = new CpuIdProcessor(cpuCount,proc,family,model);
							cpuId.addProcessor(processor);
							
							// The id and decode descriptor come from the CpuId's own proc, family
							// and model getters, read after the first processor has been added.
							// This runs only when the element at index 0 passes the id check.
							if(processorIndex == 0) {
								cpuId.setId(cpuId.getProc() + "_" + cpuId.getFamily() + "_" + cpuId.getModel());
								DecodeLoader dl = new DecodeLoader();
								StringBuffer sbDebug = new StringBuffer();							
								dl.loadCpuIdDecodeDescriptor(cpuId, sbDebug);
							}
							
								List cpuIdLeafElements = cpuIdProcessorElement.getChildren("leaf");
								for(int leafIndex = 0; leafIndex<cpuIdLeafElements.size(); leafIndex++) {
									Element cpuIdLeafElement = (Element)cpuIdLeafElements.get(leafIndex);
									
								
									// A value of -1 marks an absent eax or ecx. An ecx of -1
									// selects the display name without the ecx part below.
									BigInteger eax = BigInteger.valueOf(-1);
									BigInteger ecx = BigInteger.valueOf(-1);
									
									if (cpuIdLeafElement.getAttribute("eax") != null) {
										eax = arborTool.getLongLongValue(cpuIdLeafElement.getAttribute("eax").getValue());
									}
									if (cpuIdLeafElement.getAttribute("ecx") != null) {
										ecx = arborTool.getLongLongValue(cpuIdLeafElement.getAttribute("ecx").getValue());
									}
									CpuIdLeaf leaf = new CpuIdLeaf(eax, ecx);
									
									processor.addLeaf(leaf);
									
									// Formatted as upper-case hex of at least two digits. Longer
									// values get an underscore after the fourth digit, so eax
									// 0x80000001 becomes "8000_0001" and eax 7 stays "07".
									String val = String.format("%02X",eax);
									if(val.length() > 4) {
										val = String.format("%s_%s",val.substring(0, 4),val.substring(4));
									}
									
									String leafOrFunction = proc.equals("GenuineIntel") ? "Leaf" : "Function";
									// Example with eax 4, ecx 1 and proc "GenuineIntel": "Leaf
									// 04.1h (eax = 04h, ecx = 01h)". Example with no ecx on
									// another vendor: "Function 8000_0001h (eax = 8000_0001h)".
									if(ecx.intValue() > -1) {
										leaf.setDisplayName(String.format("%3$s %1$s.%2$xh (eax = %1$sh, ecx = %2$02xh)", val, ecx, leafOrFunction));
									}else {
										leaf.setDisplayName(String.format("%2$s %1$sh (eax = %1$sh)", val, leafOrFunction));
									}
							
												
									List cpuIdRegisterElements = cpuIdLeafElement.getChildren("data");	
									for (Object cpuIdRegisterNode : cpuIdRegisterElements) {
										
										Element cpuIdRegisterElement = (Element)cpuIdRegisterNode;
										
										if(cpuIdRegisterElement.getAttribute("reg") != null) {
											
											String reg = cpuIdRegisterElement.getAttribute("reg").getValue();
											
											CpuIdRegister cpuIdReg = new CpuIdRegister(reg);
											leaf.addRegister(cpuIdReg);
											
											String data = StringUtils.replace(cpuIdRegisterElement.getValue()," ",""); // get rid of spaces in data.
			
												
											// At most the first 8 hex digits, one 32-bit register,
											// are parsed. The displayed text is the first 11
											// characters of the original spaced value.
											data = StringUtils.getLeft(data, 8); // up to 8 hex characters only
												
												// The descriptor is looked up by the leaf's eax and
												// ecx and the register name. When it has no entry,
												// the register keeps its default name.
												ArborRegister cpuIdRegDecode = cpuId.getDescriptor().getCpuIdRegister(eax, ecx, reg, false);
												if(cpuIdRegDecode != null) {
													cpuIdReg.setName(cpuIdRegDecode.getName());
												}
											
											try {
												long dataL = Long.parseLong(data, 16);
												
												cpuIdReg.setData(dataL);
												
												data = cpuIdRegisterElement.getValue();
												data = StringUtils.getLeft(data, 11);
												
												cpuIdReg.setFormatedHexData(data);
												
											}
											catch(NumberFormatException e) {
												cpuIdReg.setData(-1L);
												cpuIdReg.setFormatedHexData("Not Valid");
											}
										}
										else {
											// A data element without a reg attribute adds no
											// register; it is only logged.
											Log.debug("No reg value for register in leaf".concat(cpuIdRegisterElement.getAttribute("eax").getValue()).concat(" ").concat(cpuIdRegisterElement.getAttribute("ecx").getValue()));
										}
									}
								}
							}
						}
					}
			}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return cpuIdList;
	}

	/**
	 * Scans every memoryio child of the root but keeps only those whose scan-type matches type,
	 * ignoring case. loadSystem calls it once with "memory" and once with "io". A single
	 * DecodeLoader and ArborIndex serve the whole pass.
	 */
	public List<MemoryIO> loadMemoryIO(Document document, String type) {
		List<MemoryIO> memoryIOList = new ArrayList<MemoryIO>();
		
        ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
        WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
		DecodeLoader dl = new DecodeLoader();
		ArborIndex index = dl.getArborIndex();
		
		try {
			Element root = document.getRootElement();
			
			List memoryioNodes = root.getChildren("memoryio");
			
			for(int n=0; n<memoryioNodes.size(); n++){
				Element memoryElement = (Element)memoryioNodes.get(n);
				
				Integer portNumber = arborTool.parseInteger((memoryElement.getAttribute("scan-port") != null) ? memoryElement.getAttribute("scan-port").getValue() : null);
				Integer scanBytes = arborTool.parseInteger((memoryElement.getAttribute("scan-bytes") != null) ? memoryElement.getAttribute("scan-bytes").getValue() : null);
				// The scan-type attribute is required on every memoryio element, even ones that
				// will be filtered out. A missing one ends the loop through the outer catch.
				String scanType = memoryElement.getAttribute("scan-type").getValue();
				String scanSubType = (memoryElement.getAttribute("scan-subtype") != null) ? memoryElement.getAttribute("scan-subtype").getValue() : "";
				String decodeId = (memoryElement.getAttribute("decodeId") != null) ? memoryElement.getAttribute("decodeId").getValue() : "";
				String displayGroup = (memoryElement.getAttribute("displayGroupId") != null) ? memoryElement.getAttribute("displayGroupId").getValue() : "";

				if( type.equalsIgnoreCase(scanType) ){
					String id = createFromOlderId(memoryElement.getAttribute("id").getValue());

					MemoryIO memIO = new MemoryIO();
					
					memIO.setId(id);
					memIO.setScanAddress(memoryElement.getAttribute("scan-address") != null ? memoryElement.getAttribute("scan-address").getValue() : null);
					memIO.setScanPort(portNumber);
					memIO.setScanBytes(scanBytes);
					memIO.setScanType(scanType);
					memIO.setScanSubType(scanSubType);
					memIO.setDecodeId(decodeId);
					memIO.setDisplayGroup(displayGroup);
					// n counts all memoryio elements, not just matching ones. If element 0 is
					// memory and element 1 is io, the io entry gets "ordinal1".
					memIO.setOrdinal("ordinal" + String.valueOf(n));
					memIO.setName("");
					memIO.setSysName("");
					memIO.setDescription("");
					String fileName = "";
					String filePath = "";
					
					if (memoryElement.getAttribute("decode-file") != null) {
						fileName = memoryElement.getAttribute("decode-file").getValue();
					}
					if (memoryElement.getAttribute("decode-path") != null) {
						String path = memoryElement.getAttribute("decode-path").getValue().replace("\\","/");
						if( path.endsWith("/decode/rentalor") ){
							filePath = "{docDir}/{normalRentaLorDecodePath}";
						}
						else if( path.endsWith("/decode/rentalor/encrypted") ){
							filePath = "{appDir}/{encryptedRentaLorDecodePath}";
						}
						else if( path.endsWith("/decode/user") ){
							filePath = "{docDir}/{normalUserDecodePath}";	
						}
						else {
							filePath = path;
						}
					}
					// The index is searched by file name and templated path. When there is no
					// match, a fresh entry with an empty tag is used instead.
					ArborIndexEntry entry = index.findEntry(fileName, filePath);
					if( entry == null ){
						entry = new ArborIndexEntry(filePath, fileName);
						entry.setTag(""); // no tag for older id's
					}
					memIO.setArborIndexEntry(entry);
					
					if( memoryElement.getAttribute("decode") != null ){
						memIO.setName(memoryElement.getAttribute("decode").getValue());
					}
					// The sysName has to be set here, before the description and bytes are read,
					// because both substitute ${memory.name} with it. When there is no name
					// attribute, sysName stays "" and the placeholder becomes empty text.
					if( memoryElement.getAttribute("name") != null ){
						memIO.setSysName(memoryElement.getAttribute("name").getValue());
						memIO.setRepeat(true);
					}

					// resolve the placeholders in the decode file path
					filePath = memIO.getArborIndexEntry().getFilePath().replace("{docDir}", configuration.getDocDir())
																           .replace("{appDir}", configuration.getAppDir())
																		   .replace("{normalRentaLorDecodePath}",configuration.getNormalRentaLorDecodePath())
																		   .replace("{encryptedRentaLorDecodePath}", configuration.getEncryptedRentaLorDecodePath())
																		   .replace("{normalUserDecodePath}",configuration.getNormalUserDecodePath());
					
					// The resolved path is built from the entry's templated path, so it also
					// applies when the entry came from the index.
					memIO.getArborIndexEntry().setResolvedFilePath(filePath);
					// When the attribute is absent the block counts as contiguous. Any value other
					// than "true", ignoring case, makes it non-contiguous.
					if( memoryElement.getAttribute("is-contiguous") != null){
						memIO.setContiguous("true".equalsIgnoreCase(memoryElement.getAttribute("is-contiguous").getValue()));
					}
					else {
						memIO.setContiguous(true);
					}
	
					if (memoryElement.getAttribute("description") != null){
						memIO.setSysDescription(memoryElement.getAttribute("description").getValue().replace("${memory.name}", memIO.getSysName()));
					}
					
					// Only blocks with a decode name read a timestamp and byte data. These blocks
					// need a numeric timestamp child, or Long.parseLong fails and the outer catch
					// ends the pass.
					if( !Validator.isNullOrEmpty(memIO.getName())) {
						// process each bytes node
						memIO.setTimestamp(Long.parseLong(memoryElement.getChild("timestamp").getValue()));
						
						List<Element> bytesList = memoryElement.getChildren("bytes");
						// Every bytes element adds a range with start, stop and its
						// space-separated byte tokens. Only named ones also add a RegisterRepeat.
						for(Element bytes :bytesList ){
							if( bytes.getAttribute("name") != null ){
								// named bytes describe a register repeat
								RegisterRepeat rr = new RegisterRepeat();
								
								String name = bytes.getAttribute("name").getValue();
								name = name.replace("${memory.name}", memIO.getSysName()).replace("${memory.description}", memIO.getSysDescription());
								
								String description = (bytes.getAttribute("description") != null) ? bytes.getAttribute("description").getValue() : "";
								// ${repeat.name} is replaced with the already-substituted name.
								// With sysName "DIMM0", name "${memory.name}_SPD" becomes
								// "DIMM0_SPD", and description "${repeat.name} data" becomes
								// "DIMM0_SPD data".
								description = description.replace("${memory.name}", memIO.getSysName()).replace("${memory.description}", memIO.getSysDescription()).
																	        replace("${repeat.name}", name);
										
								// This reassigns only the local variable. The MemoryIO's own
								// decodeId was set earlier and is not changed.
								decodeId = (bytes.getAttribute("decodeId") != null) ? bytes.getAttribute("decodeId").getValue() : "";
								String version = (bytes.getAttribute("version") != null) ? bytes.getAttribute("version").getValue() : "";
								String offset = (bytes.getAttribute("offset") != null) ? bytes.getAttribute("offset").getValue() : "";
								
								rr.setDecodeId(decodeId);
								rr.setName(name);
								rr.setDescription(description);
								rr.setVersion(version);
								rr.setOffset(offset);
								
								memIO.addRegisterRepeat(rr);
							}
							
							MemoryIORange range = new MemoryIORange();
							memIO.addRange(range);
							range.setStart(getIntValue(bytes.getAttribute("start").getValue()));
							range.setStop(getIntValue(bytes.getAttribute("stop").getValue()));
							String[] byteList = StringUtils.split(bytes.getValue(), " ");
							for( int i=0; i<byteList.length; i++ ){
								range.addByte(byteList[i]);
							}
						}
					}
					// now get decode.
					
					StringBuffer sbDebug = new StringBuffer();
					
					// The descriptor is loaded after the index entry, ranges and repeats are in
					// place. Blocks without a decode name load one too.
					DecodeDescriptor memIoDesc = dl.loadMemoryDecodeDescriptor(memIO, sbDebug);
					memIO.setDescriptor(memIoDesc);
					
					// The entry joins the list only after its descriptor loads. A failure before
					// this point drops the current block and stops the rest, while entries already
					// added are returned.
					memoryIOList.add(memIO);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return memoryIOList;
	}
	/**
	 * Reads the pci/method element. It needs a type attribute, and address and busRange are
	 * optional. It catches Throwable, so a malformed method element leaves the system's scan
	 * fields unset without stopping loadSystem.
	 */
	private void setScanTypeAndAddress(ArborSystem system, Document document) {

		try {
			Element root = document.getRootElement();
			
			Element pciNode = root.getChild("pci");
			if(pciNode == null) {
				return;
			}
			Element methodNode = pciNode.getChild("method");
			if(methodNode != null) {
				String scanType = methodNode.getAttribute("type").getValue();
				Attribute addr = methodNode.getAttribute("address");
				Attribute busRange = methodNode.getAttribute("busRange");
				if(addr != null) {
					String scanAddress = addr.getValue();
					ArborBaseTool arborTool = new ArborBaseTool();
					if(scanAddress != null) {
						// The formatted address gets an "h" suffix.
						system.setScanAddress(arborTool.formatRegisterHexType2(scanAddress)+"h");
					}
				}
				if(busRange != null) {
					String range = busRange.getValue();
					system.setBusRange(range);
				}
				// Scan type is set last, so a failure while handling the address also leaves it
				// unset.
				system.setScanType(scanType);
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Reads the optional pci/timestamp, used only if Validator accepts it as numeric, and gives
	 * that value, or null, to every device. Non-pci device elements come back null and are
	 * skipped. Only JDOMException is caught here, including DataConversionException from
	 * extractDevice. A runtime exception from a missing attribute or config child is not caught
	 * here.
	 */
	public List<BaseDevice> loadDevices(Document document, Map<String, PCIVendor> vendorMap, Map<String, PCIClass> classMap, PCIConfigSpace pciConfig, Boolean encrypted) {
		List<BaseDevice> devices = new ArrayList<BaseDevice>();

		try {
			Element root = document.getRootElement();
			
			Long tsLong = null;
			
			Element pciNode = root.getChild("pci");
			if(pciNode == null) {
				return devices;
			}
			
			
			Element tsNode = pciNode.getChild("timestamp");
			if(tsNode != null) {
				String ts = tsNode.getValue();
				if(Validator.isNumeric(ts)) {
					tsLong = Long.parseLong(ts);
				}
			}

			
			List deviceNodes = pciNode.getChildren("device");
			for(int n=0; n<deviceNodes.size(); n++){
				Element deviceElement = (Element)deviceNodes.get(n);
				PCIDevice device = extractDevice(deviceElement, vendorMap, classMap, pciConfig);
				if(device == null) {
					continue;
				}
				device.setTimestamp(tsLong);
				
				devices.add(device);
			}
		} 
		catch (JDOMException e) {
			e.printStackTrace();
		} 
		return devices;
	}
		
	/**
	 * The type, bus, device and function attributes and the config child are required. Bus, device
	 * and function must be integers, or getIntValue throws DataConversionException. Vendor, class
	 * and header lookups read values back from the device's bytes, so they must come after the
	 * byte loop.
	 */
	private PCIDevice extractDevice(Element deviceElement, Map<String, PCIVendor> vendorMap, Map<String, PCIClass> classMap, PCIConfigSpace pciConfig) throws DataConversionException {
		String deviceType=null;
		PCIDevice device = null;
		
		
		deviceType = deviceElement.getAttribute("type").getValue();
		
		if("pci".equalsIgnoreCase(deviceType)) {
			Integer busNbr = deviceElement.getAttribute("bus").getIntValue();
			Integer deviceNbr = deviceElement.getAttribute("device").getIntValue();
			Integer functionNbr = deviceElement.getAttribute("function").getIntValue();
			device = new PCIDevice(busNbr,deviceNbr,functionNbr);
		}
		else {
			return null;
		}
		Element configNode = deviceElement.getChild("config");
		
		List byteRows = configNode.getChildren("bytes");	

		for( int i=0; i<byteRows.size(); i++){
			Element byteRow = (Element)byteRows.get(i);
			
			String strStart = byteRow.getAttribute("start").getValue();
			String strStop = byteRow.getAttribute("stop").getValue();
			String repeat = (byteRow.getAttribute("repeat") != null) ? byteRow.getAttribute("repeat").getValue() : "false";
			
			Integer stop = null;
			
			Integer start = getIntValue(strStart);
			stop = getIntValue(strStop);
			
			String byteString = byteRow.getValue();
			// A repeat row writes the same trimmed text to every offset from start to stop
			// inclusive: start 16 and stop 19 fill offsets 16, 17, 18 and 19. Other rows write
			// their space-split tokens to consecutive offsets from start, and stop plays no part.
			if("true".equalsIgnoreCase(repeat)){
				for(int j=0; j<stop - start +1; j++){
					device.setByte(start + j, byteString.trim());
				}
			}
			else {
				String[] bytes = StringUtils.split(byteString.trim()," ");
				for(int j=0; j<bytes.length; j++){
					device.setByte(start + j, bytes[j]);
				}
			}
		}
		// The header descriptor is chosen by the header type taken from the loaded bytes. When
		// none matches, it stays unset.
		DecodeDescriptor header = pciConfig.getPCIHeader(device.getHeaderType());
		if( header != null ){
			device.setHeaderDescriptor(header);
		}
		// An unknown vendor gets placeholder vendor and device objects named "Unknown". A known
		// vendor with an unknown device id gets only a placeholder device.
		PCIVendor vendor = vendorMap.get(device.getVendorId());
		if( vendor != null ){
			device.setVendor(vendor);
			PCIVendorDevice vendorDevice = vendor.getDeviceById(device.getDeviceId());
			if( vendorDevice != null ){
				device.setVendorDevice(vendorDevice);
			}
			else {
				// unknown id
				device.setVendorDevice(new PCIVendorDevice(device.getDeviceId(),"Unknown"));
			}
		}
		else {
			// no vendor or vendor device in index, create a placeholder one
			device.setVendor(new PCIVendor(device.getVendorId(),"Unknown"));
			device.setVendorDevice(new PCIVendorDevice(device.getDeviceId(),"Unknown"));
		}
		// No placeholder is made for an unknown class code, and the subclass is looked up only
		// under a known class.
		PCIClass pciClass = classMap.get(device.getClassCode());
		if( pciClass != null ){
			device.setPciClass(pciClass);
			PCISubClassProgInterface subClass = pciClass.getPCISubClassProgInterface(device.getSubClassCode(), device.getProgrammingInterface());
			if( subClass != null ){
				device.setPciSubClassProgInterface(subClass);
			}
		}
		// Capability pointers come from the loaded config bytes. Extended capabilities are built
		// only when capability "10" is present.
		device.buildCapabilityPointers(pciConfig);
		if( device.getCapability("10") != null){
			// contains capability for PCIExpress, test for extended capabilities
			device.buildExtendedCapabilityPointers(pciConfig);
		}
		//BAR data
		List barRows = configNode.getChildren("bar");
		for(int i=0; i< barRows.size(); i++) {
			
			Element barRow = (Element)barRows.get(i);
			
			// The id attribute must be an integer. It picks the slot in the device's BAR sizing
			// data, and its tokens fill a fresh BARSizingData from index 0.
			Integer barId = barRow.getAttribute("id").getIntValue();
			String byteString = barRow.getValue();
			
			String[] bytes = StringUtils.split(byteString, " ");
			
			BARSizingData barSizingData = new BARSizingData();
			
			for(int j=0; j < bytes.length; j++) {
				barSizingData.setByte(j, bytes[j]);
			}
			device.getBarSizingData().set(barId, barSizingData);
		}
		
		// vfbar data
		List vfBarRows = configNode.getChildren("vfbar");
		for(int i=0; i< vfBarRows.size(); i++) {
			
			Element vfBarRow = (Element)vfBarRows.get(i);
			
			// The same layout as bar rows, stored in the VF BAR sizing data instead.
			Integer barId = vfBarRow.getAttribute("id").getIntValue();
			String byteString = vfBarRow.getValue();
			
			String[] bytes = StringUtils.split(byteString, " ");
			
			BARSizingData barSizingData = new BARSizingData();
			
			for(int j=0; j < bytes.length; j++) {
				barSizingData.setByte(j, bytes[j]);
			}
			device.getVfBarSizingData().set(barId, barSizingData);
		}
		return device;
	}
	
	/**
	 * Rewrites only ids containing "memory". With one dot, ".pci.." replaces the first dot, so
	 * "memory.dimm" becomes "memory.pci..dimm". With two dots and "raw", each "raw." gains a dot,
	 * so "memory.raw.x" becomes "memory.raw..x". Every other id is returned unchanged.
	 */
	private String createFromOlderId(String id){
		if( id.contains("memory") ){
			int idParts = StringUtils.countOccurrences(id, '.');
			
			if( idParts == 1 ){
				// <scan-type>.<decode>  //io & memory
				id = id.replaceFirst("\\.", ".pci..");
			}
			else if( idParts == 2 && id.contains("raw")) {
				id = id.replaceAll("raw.", "raw..");
			}
			
		}
		return id;
	}

}
