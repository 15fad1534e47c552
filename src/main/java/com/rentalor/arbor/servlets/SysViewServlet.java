/*
 * Serves the HTML fragments of a scan viewer. Each GET names a scan file plus window and pane
 * parameters; doGet loads the scan as an ArborSystem and hands it to one builder, which fills a
 * Velocity context and writes the rendered template to the response. Windows cover PCI devices,
 * memory and I/O regions (with nvme, ahci and xhci subsets of memory), a check-results summary,
 * and a two-scan diff. Builders read template files from the configured directories, take the PCI
 * config space from the inherited cache provider and decode registers through DecodeLoader. Most
 * builders catch their own exceptions and only print the stack trace, so a failure usually gives
 * empty or partial output rather than an error status.
 */
package com.rentalor.arbor.servlets;

import com.rentalor.arbor.dao.CheckFilesManager;
import com.rentalor.arbor.dao.DecodeLoader;
import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborCheckResults;
import com.rentalor.arbor.domain.ArborEnumerations;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborRegisterGroup;
import com.rentalor.arbor.domain.ArborSystem;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.CapabilityPointer;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.DisplayGroup;
import com.rentalor.arbor.domain.MemoryIO;
import com.rentalor.arbor.domain.MemoryIORange;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.domain.PCIDeviceList;
import com.rentalor.arbor.domain.PCIDeviceTree;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * This servlet handles the Scan View requests.
 */
public class SysViewServlet extends VelocityServlet {
    /**
     * Logger created with getClass(), so a subclass logs under its own class name.
     */
    protected Log log = LogFactory.getLog(getClass());
    
    /**
     * Initializes the servlet.
     */
    @Override
    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);
    }
    
    /**
     * Services a GET request.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // Activation is read on every request. A null result, or any activation type other than
        // trial, full or dongle, ends the request with a 500 before the scan file is touched.
        ArborInformation arborInformation = loadInformation();
        log.info("test logging");
        if (arborInformation == null) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Arbor is not activated.");
        }
        else if (!arborInformation.getActivationType().equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_TRIAL) && 
                !arborInformation.getActivationType().equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FULL) &&
                !arborInformation.getActivationType().equals(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_DONGLE)) {
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Arbor is not activated.");
        } else {
            // Only the string TRUE, in any case, turns reload on, and a missing parameter gives
            // false. The flag goes to every loadSystem call in this request, including those for
            // the right-hand diff scan.
            Boolean reload = "TRUE".equalsIgnoreCase(req.getParameter("reload"));
            try {
                // URLDecoder.decode throws on a null string, so a missing filename parameter
                // reaches the generic handler below and becomes a 500.
                String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
                FileReader reader = null;
                // Opening and closing a reader only tests that the path exists and can be opened.
                // A FileNotFoundException here jumps to the dedicated handler with its
                // absolute-path hint, before loadSystem runs.
                reader = new FileReader(scanFile);
                reader.close();
                
                // The lists and display-group map taken here are passed to the builders below.
                // buildPciPaneBottom and buildDiffPaneBottom add entries to the memory list in
                // place.
                ArborSystem system = loadSystem(scanFile, reload);
                List<BaseDevice> devices = system.getPci().getDevices();
                List<MemoryIO> memoryList = system.getMemoryList();
                List<MemoryIO> ioList = system.getIoList();
                Map<String, DisplayGroup> displayGroups = system.getDisplayGroups();
                
                // window selects the view family and pane the frame within it. type matters only
                // for the memoryio window, where it picks the memory list or the io list.
                String window = req.getParameter("window");
                String pane = req.getParameter("pane");
                String type = req.getParameter("type");
                
                
                // The content type is set before dispatch, so every builder writes into an HTML
                // response. A window/pane pair that matches no branch leaves the response with
                // this header and no body.
                resp.setContentType("text/html");
                
                /** 
                 * CODE THAT BUILDS THE VIEW 
                 */
                
                if ("pci".equalsIgnoreCase(window) && "index".equalsIgnoreCase(pane)) {
                    buildPciWindow(req, resp, system, arborInformation);
                } else if ("pci".equals(window) && "top".equalsIgnoreCase(pane)) {
                    buildPciPaneTop(req, resp, devices);
                } else if ("pci".equals(window) && "image".equalsIgnoreCase(pane)) {
                    buildPciBusImage(req, resp, devices);
                } else if ("pci".equals(window) && "bottom".equalsIgnoreCase(pane)) {
                    // The bottom and detail panes look devices up by the bdf parameter, so the
                    // list is first turned into a map keyed by device id.
                    Map<String, BaseDevice> deviceMap = createDeviceMap(devices);
                    buildPciPaneBottom(req, resp, deviceMap, memoryList);
                } else if ("pci".equals(window) && "detail".equalsIgnoreCase(pane)) {
                    Map<String, BaseDevice> deviceMap = createDeviceMap(devices);
                    buildPciPaneDetail(req, resp, deviceMap);    
                } else if ("memory".equals(window) && "index".equalsIgnoreCase(pane)) {
                	// The memory window and pane builders are reused for the nvme, ahci and xhci
                	// windows. The empty tag used here selects the memory items that carry none of
                	// those tags.
                	buildMemoryWindow(req, resp, memoryList, arborInformation, "");
                } else if ("memory".equals(window) && "top".equalsIgnoreCase(pane)) {
                	buildMemoryPaneTop(req, resp, memoryList, displayGroups, "");
                } else if ("nvme".equals(window) && "index".equalsIgnoreCase(pane)) {
                	buildMemoryWindow(req, resp, memoryList, arborInformation, "nvme");
                } else if ("nvme".equals(window) && "top".equalsIgnoreCase(pane)) {
                	buildMemoryPaneTop(req, resp, memoryList, displayGroups, "nvme");	
                } else if ("ahci".equals(window) && "index".equalsIgnoreCase(pane)) {
                	buildMemoryWindow(req, resp, memoryList, arborInformation, "ahci");
                } else if ("ahci".equals(window) && "top".equalsIgnoreCase(pane)) {
                	buildMemoryPaneTop(req, resp, memoryList, displayGroups, "ahci");
                } else if ("xhci".equals(window) && "index".equalsIgnoreCase(pane)) {
                	buildMemoryWindow(req, resp, memoryList, arborInformation, "xhci");
                } else if ("xhci".equals(window) && "top".equalsIgnoreCase(pane)) {
                	buildMemoryPaneTop(req, resp, memoryList, displayGroups, "xhci");
                } else if ("io".equals(window) && "index".equalsIgnoreCase(pane)) {
                	buildIoWindow(req, resp, ioList, arborInformation);
                } else if ("io".equals(window) && "top".equalsIgnoreCase(pane)) {
                	buildIoPaneTop(req, resp, ioList, displayGroups);
                } else if ("memoryio".equals(window) && "bottom".equalsIgnoreCase(pane)) {
                	// A type other than memory or io writes nothing for this pane.
                	if ("memory".equalsIgnoreCase(type)) {
                		Map<String, MemoryIO> memoryMap = createMemoryMap(memoryList);
                		buildMemoryIOPaneBottom(req, resp, type, memoryMap, displayGroups);	
                	} else if ("io".equalsIgnoreCase(type)) {
                		Map<String, MemoryIO> ioMap = createMemoryMap(ioList);
                		buildMemoryIOPaneBottom(req, resp, type, ioMap, displayGroups);               		
                	}
                } else if ("memoryio".equals(window) && "detail".equalsIgnoreCase(pane)) {
                	if ("memory".equalsIgnoreCase(type)) {
                		Map<String, MemoryIO> memoryMap = createMemoryMap(memoryList);
                		buildMemoryIOPaneDetail(req, resp, type, memoryMap);	
                	} else if ("io".equalsIgnoreCase(type)) {
                		Map<String, MemoryIO> ioMap = createMemoryMap(ioList);
                		buildMemoryIOPaneDetail(req, resp, type, ioMap);                		
                	}                	
                } else if ("summary".equals(window) && "detail".equalsIgnoreCase(pane)) {
                	buildSummaryWindowDetail(req, resp, arborInformation);
                } else if ("summary".equals(window) && "index".equalsIgnoreCase(pane)) {
                	buildSummaryWindowIndex(req, resp, devices);
                } else if ("summary".equals(window) && "top".equalsIgnoreCase(pane)) {
                	buildSummaryWindowTop(req, resp);
                } else if ("diff".equals(window)) {
                	if ("dlg".equalsIgnoreCase(pane)) {
                		buildDiffDlg(req, resp, system, arborInformation);
                	} else if ("dlgTop".equalsIgnoreCase(pane)) {
                		buildDiffDlgPaneTop(req, resp, devices);
                	} else if ("index".equalsIgnoreCase(pane)) {
                		// Unlike the left file, the right-hand path gets no separate FileReader
                		// existence check before loadSystem.
                		ArborSystem systemRight = loadSystem(URLDecoder.decode(req.getParameter("filename_right"), "UTF-8"), reload);
                		buildDiffWindow(req, resp, system, systemRight, arborInformation);
                	} else if ("top".equalsIgnoreCase(pane)) {
                		ArborSystem systemRight = loadSystem(URLDecoder.decode(req.getParameter("filename_right"), "UTF-8"), reload);              		
                		buildDiffPaneTop(req, resp, system, systemRight, arborInformation);
                	} else if ("bottom".equalsIgnoreCase(pane)) {
                		
                		// Each side is rendered separately with its own scan's device map and
                		// memory list. The two HTML strings are then written back to back, left
                		// first, so the client gets both halves in one body.
                		Map<String, BaseDevice> deviceMap = createDeviceMap(devices);
                		String scanFileLeft = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
                		String scanFileRight = URLDecoder.decode(req.getParameter("filename_right"), "UTF-8");
                		ArborSystem systemRight = loadSystem(scanFileRight, reload);
                		Map<String, BaseDevice> deviceMapRight = createDeviceMap(systemRight.getPci().getDevices());
                		String bdf = req.getParameter("bdf");
                		
                		String left = buildDiffPaneBottom(bdf, scanFileLeft, deviceMap, memoryList, "left");
                		String right = buildDiffPaneBottom(bdf, scanFileRight, deviceMapRight, systemRight.getMemoryList(), "right");
                		resp.getOutputStream().print(left + right);
                	}
                }
            } catch (FileNotFoundException fex) {
                fex.printStackTrace();
                resp.getOutputStream().println("Filename passed does not exist.  Make sure it specifies the absolute path of the file you are looking for." );
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Filename passed does not exist.  Make sure it specifies the absolute path of the file you are looking for.");
            } catch (Exception ex) {
                ex.printStackTrace();
                resp.getOutputStream().println("Error processing request");
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    
    /** CREATE ITEM MAPS 
     */
    
    private Map<String, BaseDevice> createDeviceMap(List<BaseDevice> devices) {
        // Each BaseDevice is cast to PCIDevice to read its id, so a list holding any other device
        // type ends the request with a ClassCastException. A later device with the same id
        // replaces an earlier one.
        Map<String, BaseDevice> deviceMap = new HashMap<String, BaseDevice>();
        for (BaseDevice device : devices) {
            PCIDevice pdevice = (PCIDevice)device;
            deviceMap.put(pdevice.getId(), device);
        }
        return deviceMap;
    }
    
    /**
     * Returns true only when file's canonical path lies under folder's canonical path. Canonical
     * paths resolve .. segments and symbolic links first. The added trailing separator keeps a
     * sibling such as /app/tpl2 from matching folder /app/tpl. Example: with folder /app/tpl, the
     * file /app/tpl/../x.vm resolves to /app/x.vm and is rejected. An IOException while resolving
     * either path counts as outside.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalFile().getPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalFile().getPath().startsWith(folderPath);
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Keys each MemoryIO by getId for the memoryio bottom and detail panes, which look items up by
     * the id parameter. When two items share an id, the last one wins.
     */
    private Map<String, MemoryIO> createMemoryMap(List<MemoryIO> memoryList) {
    	Map<String, MemoryIO> memoryMap = new HashMap<String, MemoryIO>();
    	for (MemoryIO memory : memoryList) {
    		memoryMap.put(memory.getId(), memory);
    	}
    	return memoryMap;
    }
    
    /**
     * Build the Memory Window View of a scan.
     * 
     * @param req
     * @param resp
     * @param memoryList
     * @param information
     * @param tag
     */
    protected void buildMemoryWindow(HttpServletRequest req, HttpServletResponse resp, List<MemoryIO> memoryList, ArborInformation information, String tag) {
        VelocityContext context = getVelocityContext();
        String view = req.getParameter("view");
        // Template files are read from the application directory plus the template path on every
        // request, so edits to .vm files show up on the next request.
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_mem_index.vm");
        StringWriter sw = new StringWriter();
        
        // Put together a list of items based on the passed in tag
		List<MemoryIO> memoryListByTag = new ArrayList<MemoryIO>();
		for (MemoryIO memIo : memoryList) {
			// An item is kept when its index tag equals tag ignoring case, when tag is xhci and
			// the item is xhci_lite, or when tag is empty and the item's tag is none of nvme,
			// ahci, xhci or xhci_lite. Traced with an empty tag: an item tagged bar passes the
			// third test and is kept, while an nvme item is skipped. With tag nvme only nvme items
			// are kept. getArborIndexEntry must not return null here.
			if (!tag.equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) && !("xhci".equalsIgnoreCase(tag) && "xhci_lite".equalsIgnoreCase(memIo.getArborIndexEntry().getTag())) && 
					(tag.length() != 0 || "nvme".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "ahci".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "xhci".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "xhci_lite".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()))) {
				continue;
			} else {
				memoryListByTag.add(memIo);
			}
		} 
		
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            context.put("filename", scanFile);
            context.put("information", information);
            
            // Only the first filtered item's timestamp is shown, as the scan time. view and tag
            // reach the template only inside this branch, so when no dated item exists the
            // template sees neither of them.
            if (memoryListByTag != null && memoryListByTag.size() > 0 && memoryListByTag.get(0).getTimestamp() != null) {
                Date scanDate = new Date(memoryListByTag.get(0).getTimestamp());
                // SimpleDateFormat built without a locale or zone formats in the server's default
                // locale and time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("view", view);
                context.put("timestamp", dateString);
                context.put("tag", tag);
            }
            
            // Output is buffered in a StringWriter and printed in one call. Any exception,
            // including a missing filename, is only printed to standard error, and this method
            // then writes nothing.
            velocity.render("sys_view_mem_index", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }   
    
    /**
     * Builds the Memory window's top panel in either a flat or tree format.
     * 
     * @param req
     * @param resp
     * @param memoryList
     * @param tag
     */
    protected void buildMemoryPaneTop(HttpServletRequest req, HttpServletResponse resp, List<MemoryIO> memoryList, Map<String, DisplayGroup> displayGroups, String tag) {
        VelocityContext context = getVelocityContext();
        String view = req.getParameter("view");
        
        // Any view other than tree gets the flat template text, but only flat and tree render
        // below; any other view prints an empty string.
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_mem_top.vm");
        StringWriter sw = new StringWriter();
        
        if ("tree".equalsIgnoreCase(view)) {
            templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_mem_top_tree.vm");
        } else {
            templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_mem_top.vm");
        }
        
        
        // Put together a list of items based on the passed in tag
		List<MemoryIO> memoryListByTag = new ArrayList<MemoryIO>();
		for (MemoryIO memIo : memoryList) {
			// Same tag filter as in buildMemoryWindow: exact tag match, xhci_lite under xhci, or,
			// for the empty tag, any item outside the four controller tags.
			if (!tag.equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) && !("xhci".equalsIgnoreCase(tag) && "xhci_lite".equalsIgnoreCase(memIo.getArborIndexEntry().getTag())) && 
					(tag.length() != 0 || "nvme".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "ahci".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "xhci".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()) || "xhci_lite".equalsIgnoreCase(memIo.getArborIndexEntry().getTag()))) {
				continue;
			} else {
				memoryListByTag.add(memIo);
			}
		}

        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            // The PCI config space comes from the shared cache under the key pciconfig. A cached
            // object of another type throws ClassCastException, which the handler below catches.
            PCIConfigSpace configSpace = (PCIConfigSpace) cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            context.put("view", view);
            context.put("memoryList", memoryListByTag);
            context.put("tag", tag);

            if ("flat".equalsIgnoreCase(view)) {
                velocity.render("sys_view_mem_top", templateData.toString(), context, sw);
            } else if ("tree".equalsIgnoreCase(view)) {
            	// Collects the distinct display groups used by the filtered items, in first-seen
            	// order. Items whose group name is not in the map are ignored. Example: items in
            	// groups A, B, A give the list [A, B].
            	List<DisplayGroup> displayGroupsList = new ArrayList<DisplayGroup>();
            	for (MemoryIO memIo : memoryListByTag) {
            		if (displayGroups.get(memIo.getDisplayGroup()) != null && !displayGroupsList.contains(displayGroups.get(memIo.getDisplayGroup()))) {
            			displayGroupsList.add(displayGroups.get(memIo.getDisplayGroup()));
            		}
            	}
                context.put("displayGroups", displayGroupsList);
                velocity.render("sys_view_mem_top_tree", templateData.toString(), context, sw);
            }
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the Memory/IO view's bottom panel.
     * 
     * @param req
     * @param resp
     * @param type
     * @param memoryMap
     * @param displayGroups
     */
    protected void buildMemoryIOPaneBottom(HttpServletRequest req, HttpServletResponse resp, String type, Map<String, MemoryIO> memoryMap, Map<String, DisplayGroup> displayGroups) {
    	VelocityContext context = getVelocityContext();
    	StringBuffer sbDebug = new StringBuffer();
    	
    	try {
    		String view = req.getParameter("view");
    		
    		String templateName = null;
    		StringBuffer templateData = new StringBuffer();
    		
    		if ("register".equalsIgnoreCase(view)) {
    			templateName = "sys_view_memio_registers";
    			templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_memio_registers.vm"));
    		} else if ("raw".equalsIgnoreCase("raw")) {
    			templateName = "sys_view_memory_raw";
    			templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_memio_raw.vm");
    		}
    		
    		if (templateName == null) {
    			resp.getOutputStream().println("Could not process request.  Unknown or missing 'view' parameter");
    			return;
    		}

    		String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
    		StringWriter sw = new StringWriter();
    		String id = req.getParameter("id");

			// An unknown or missing id is not an error: the template still renders with filename
			// and type, but with neither memoryio nor descriptor set.
			MemoryIO memoryIO = memoryMap.get(id);
			if (memoryIO != null) {
				DecodeLoader dl = new DecodeLoader();
				// The loader writes diagnostics into sbDebug. They are printed above the panel
				// only when a descriptor was still produced, and rendering then goes on.
				DecodeDescriptor memIoDesc = dl.loadMemoryDecodeDescriptor(memoryIO, sbDebug);
				
				if (sbDebug.length() > 0 && memIoDesc != null) {
					resp.getOutputStream().print("<div>" + id + ": " + sbDebug.toString() + "</div>");
				}
				
				context.put("memoryio", memoryIO);
				context.put("descriptor", memIoDesc);
			}
			context.put("filename", scanFile);
			context.put("type", type);
			
            // Activation is loaded again here rather than passed from doGet. The decode flag tells
            // the template whether the decode feature is enabled for this activation.
            ArborInformation information = loadInformation();
            
            if (information.isFeatureEnabled(ArborInformation.FEATURE_DECODE))
                context.put("decode", "enabled");
            else 
                context.put("decode", "disabled");   
            
			velocity.render(templateName, templateData.toString(), context, sw);
			resp.getOutputStream().print(sw.toString());
    	} catch (Exception ex) {
    		// A failure while writing the error message is ignored, so the original stack trace is
    		// still printed.
    		try {
    			resp.getOutputStream().print("Error processing request");
    		} catch (Exception e) {
    			;
    		}
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Builds the Memory/IO view's detail panel.
     * 
     * @param req
     * @param resp
     * @param type
     * @param memoryMap
     */
    protected void buildMemoryIOPaneDetail(HttpServletRequest req, HttpServletResponse resp, String type, Map<String, MemoryIO> memoryMap) {
    	VelocityContext context = getVelocityContext();
    	StringBuffer sbDebug = new StringBuffer();
    	
    	String templateName = "sys_view_memio_detail";
    	StringBuffer macroData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_memio_macros.vm");
    	StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + templateName + ".vm");
    	StringWriter sw = new StringWriter();
    	String regstart = req.getParameter("regstart");
    	
    	String id = req.getParameter("id");
    	MemoryIO memoryIO = memoryMap.get(id);
    	
    	try {
    		String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
    		if (memoryIO != null) {
				// A descriptor already attached to the item is reused; otherwise one is loaded
				// now. If loading still gives null, the debug text becomes the whole response.
				DecodeDescriptor descriptor = memoryIO.getDescriptor();
				
				if (descriptor == null) {
					DecodeLoader dl = new DecodeLoader();
					descriptor = dl.loadMemoryDecodeDescriptor(memoryIO, sbDebug);
					
					if (descriptor == null) {
						resp.getOutputStream().print("<body><pre>" + sbDebug.toString() + "</pre></body>");
						return;
					}
					
    		    	if (sbDebug.length() > 0) {
    		    		resp.getOutputStream().print("<pre>" + sbDebug.toString() + "</pre>");
    		    	}
				}
				
				context.put("glossary", descriptor.getGlossary());
				
				// Linear search for the first register whose start equals regstart. For example,
				// regstart=16 matches a register spanning 16 to 19. If none matches, nothing is
				// written. A missing or non-numeric regstart makes parseInt throw, which leads to
				// the error message below.
				Iterator iterator = descriptor.getArborRegisters().iterator();
				while (iterator.hasNext()) {
					ArborRegister register = (ArborRegister)iterator.next();
					if (register.getStart() == Integer.parseInt(regstart)) {
						// Render the register starting at the requested offset
						context.put("memoryio", memoryIO);
						context.put("descriptor", descriptor);
						context.put("filename", scanFile);
						context.put("register", register);
						context.put("type", type);
						
						// append changes macroData itself, but the buffer is local to this call,
						// and the method returns right after rendering.
						velocity.render(templateName, macroData.append(templateData).toString(), context, sw);
						resp.getOutputStream().print(sw.toString());
						return;
					}
				}
            }
    	} catch (Exception ex) {
    		try {
    	    	resp.getOutputStream().print("Error building bottom view.  Reason unknown.");
    		} catch (Exception e) {
    			;
    		}
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Builds the IO Window View of a scan.
     * 
     * @param req
     * @param resp
     * @param ioList
     * @param information
     */
    
    protected void buildIoWindow(HttpServletRequest req, HttpServletResponse resp, List<MemoryIO> ioList, ArborInformation information) {
        VelocityContext context = getVelocityContext();
        String view = req.getParameter("view");
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_io_index.vm");
        StringWriter sw = new StringWriter();
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            context.put("filename", scanFile);
            context.put("information", information);
            
            if (ioList != null && ioList.size() > 0 && ioList.get(0).getTimestamp() != null) {
                Date scanDate = new Date(ioList.get(0).getTimestamp());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("view", view);
                context.put("timestamp", dateString);
            }
            
            velocity.render("sys_view_mem_index", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Renders the I/O list flat or as a tree. Unlike the memory pane, the tree view gets every
     * display group in the map, whether or not any I/O item belongs to it.
     */
    protected void buildIoPaneTop(HttpServletRequest req, HttpServletResponse resp, List<MemoryIO> ioList, Map<String, DisplayGroup> displayGroups) {
    	VelocityContext context = getVelocityContext();
    	String view = req.getParameter("view");
    	
    	StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_io_top.vm");
    	StringWriter sw = new StringWriter();
    	
    	// Only flat and tree render below. With any other view, sw stays empty and an empty string
    	// is printed.
    	if ("flat".equalsIgnoreCase(view)) {
    		templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_io_top.vm");
    	} else if ("tree".equalsIgnoreCase(view)) {
    		templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_io_top_tree.vm");
    	}
    	
    	try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            context.put("ioList", ioList);
            context.put("view", view);
            
            if ("flat".equalsIgnoreCase(view)) {
            	velocity.render("sys_view_io_top", templateData.toString(), context, sw);
            } else if ("tree".equalsIgnoreCase(view)) {
            	List<DisplayGroup> displayGroupsList = new ArrayList<DisplayGroup>(displayGroups.values());
            	context.put("displayGroups", displayGroupsList);
            	velocity.render("sys_view_io_top_tree", templateData.toString(), context, sw);
            }
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the Summary View of a scan. 
     * 
     * @param req
     * @param resp
     * @param devices
     */
    protected void buildSummaryWindowIndex(HttpServletRequest req, HttpServletResponse resp, List<BaseDevice> devices) {
        VelocityContext context = getVelocityContext();
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_summary_index.vm");
        StringWriter sw = new StringWriter();
        
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            context.put("filename", scanFile);
            
            ArborInformation information = loadInformation();
            context.put("information", information);
            
            if (devices != null && devices.size() > 0 && devices.get(0).getTimestamp() != null) {
                Date scanDate = new Date(devices.get(0).getTimestamp());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("timestamp", dateString);
            }
            
            velocity.render("sys_view_summary_index", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }    
    
    /**
     * Builds the top panel of the Summary View of a scan.
     * 
     * @param req
     * @param resp
     */
    protected void buildSummaryWindowTop(HttpServletRequest req, HttpServletResponse resp) {
    	VelocityContext context = getVelocityContext();
    	StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_summary_top.vm");
    	StringWriter sw = new StringWriter();
    	
    	try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            String chkResultsFiles = null;
            String[] chkResultsFilesList = null;
            CheckFilesManager cfm = new CheckFilesManager();
            List<String> resultFiles = new ArrayList<String>();
            Map<String, List<ArborCheckResult>> checkResultsMap = new HashMap<String, List<ArborCheckResult>>();
            ArborCheckResults checkResults;
            
            // Load the results of the standard checks when rules are enabled
            
            Properties defaults = new Properties();
            // A missing or unreadable user properties file only prints a stack trace. defaults
            // then stays empty, scanOpt is null and the rule-based results are skipped.
            try {
                String propertiesFile = configuration.getUserProperties();
                defaults.load(new FileInputStream(propertiesFile));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String scanOpt = defaults.getProperty("scan.options");
            // contains is a substring test, so any scan.options value holding runRules anywhere
            // turns this on.
            if (scanOpt != null && scanOpt.contains("runRules")) {
                File path = new File(configuration.getDocDir() + configuration.getCheckPath());
                ArborServlet.ArborDecodeFileFilter filter = new ArborServlet.ArborDecodeFileFilter(); 
                // listFiles returns null when the folder is missing or cannot be read; the loop
                // below then throws, and the outer handler prints the trace and writes nothing.
                File[] fileList = path.listFiles(filter);
                
                String baseScanFile = FileUtils.getFileName(scanFile);
                for (File f: fileList) {
        	        // The result name is the scan's base name, an underscore, the check file name
        	        // and .arbchk, with every .arbsys and .arbdec removed. Example: base name
        	        // box.arbsys and check file rules.arbdec give box.arbsys_rules.arbdec.arbchk,
        	        // which becomes box_rules.arbchk.
        	        String resultFile = (baseScanFile +  "_" + f.getName() + ".arbchk").replace(".arbsys", "").replace(".arbdec", "");
        	        checkResults = cfm.loadCheckResultsFile(null, resultFile);
        	        // Each result set is keyed by its derived file name, and the name is also
        	        // appended to resultFiles, which keeps the order of the listing.
        	        checkResultsMap.put(resultFile, checkResults.getResults());
        	        resultFiles.add(resultFile);
                }
            }
            
            // user provided check files, load their results. 
            
            if (req.getParameter("chkresultsfile") != null) {
            	chkResultsFiles = URLDecoder.decode(req.getParameter("chkresultsfile"), "UTF-8");
            
            	// The literal string undefined, in any case, is treated as if the parameter were
            	// absent.
            	if ("undefined".equalsIgnoreCase(chkResultsFiles)) {
            		chkResultsFiles = null;
            	} else {
            		chkResultsFilesList = StringUtils.split(chkResultsFiles, ",");
            		for (String chkResultFile : chkResultsFilesList) {
            			// Names already loaded from the check folder are skipped, so each file
            			// appears once in resultFiles. User-supplied names are added in the order
            			// given.
            			if (!checkResultsMap.containsKey(chkResultFile)) {
            				checkResults = cfm.loadCheckResultsFile(null, chkResultFile);
            				checkResultsMap.put(chkResultFile, checkResults.getResults());
            				resultFiles.add(chkResultFile);
            			}
            		}
            	}
            }
            
            context.put("resultFiles", resultFiles);
            context.put("resultsMap", checkResultsMap);
            
            // Without runRules an empty ArborCheckResults is used, so the per-type lists below
            // come from an object with no loaded results.
            if (scanOpt != null && scanOpt.contains("runRules")) {
            	checkResults = cfm.loadCheckResultsFile(scanFile, "standard_checks");
            } else {
            	checkResults = new ArborCheckResults();
            }
            
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            // Results are split by check type, with one context entry each for pci, memory, nvme,
            // ahci, xhci and io.
            context.put("pciResults", checkResults.getResults(ArborCheckResult.TYPE_PCI));
            context.put("memoryResults", checkResults.getResults(ArborCheckResult.TYPE_MEMORY));
            context.put("nvmeResults", checkResults.getResults(ArborCheckResult.TYPE_NVME));
            context.put("ahciResults", checkResults.getResults(ArborCheckResult.TYPE_AHCI));
            context.put("xhciResults", checkResults.getResults(ArborCheckResult.TYPE_XHCI));
            context.put("ioResults", checkResults.getResults(ArborCheckResult.TYPE_IO));         
            
            velocity.render("sys_view_summary_top", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());    		
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    
    /**
     * Builds the detail panel of the Summary View of a scan.
     * 
     * @param req
     * @param resp
     */
    protected void buildSummaryWindowDetail(HttpServletRequest req, HttpServletResponse resp, ArborInformation information) {
    	VelocityContext context = getVelocityContext();
    	StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_summary_detail.vm");
    	StringWriter sw = new StringWriter();
    	
    	try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
    		PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
    		context.put("pciconfig", configSpace);

            context.put("filename", scanFile);
            
            velocity.render("sys_view_summary_detail", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Builds the PCI Window View of a scan.
     * 
     * @param req
     * @param resp
     * @param system
     */
    protected void buildPciWindow(HttpServletRequest req, HttpServletResponse resp, ArborSystem system, ArborInformation information) {
        List<BaseDevice> devices = system.getPci().getDevices();
        VelocityContext context = getVelocityContext();

        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "sys_view_pci_index.vm");
        StringWriter sw = new StringWriter();
        
        String view = req.getParameter("view");
        String showColumns = req.getParameter("showcolumns");
        
        // showcolumns is set only when the parameter is true; otherwise it is left out of the
        // context rather than set to false.
        if ("true".equalsIgnoreCase(showColumns)) {
            context.put("showcolumns", true);
        }
        
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            context.put("filename", scanFile);
            context.put("view", view);
            context.put("information", information);
            context.put("scanType", system.getScanType());
            context.put("scanAddress", system.getScanAddress());
            context.put("busRange", system.getBusRange());
            
            if (devices != null && devices.size() > 0 && devices.get(0).getTimestamp() != null) {
            	Date scanDate = new Date(devices.get(0).getTimestamp());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("timestamp", dateString);
            }
            
            velocity.render("sys_view_index", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the Bus Image view of a scan.
     * 
     * @param req
     * @param resp
     * @param devices
     */
    protected void buildPciBusImage(HttpServletRequest req, HttpServletResponse resp, List<BaseDevice> devices) {
        VelocityContext context = getVelocityContext();
        StringBuffer templateData = null;
        templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                "sys_view_pci_bus_image.vm");
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            PCIDeviceList devList = new PCIDeviceList();
            devList.addAll(devices);
            PCIDeviceTree tree = new PCIDeviceTree(devList);
            context.put("devices", devList);
            context.put("devTree", tree);
            
            StringWriter sw = new StringWriter();
            velocity.render("sys_view_pci_bus_image", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the top panel view of a PCI scan.
     * 
     * @param req
     * @param resp
     * @param devices
     */
    protected void buildPciPaneTop(HttpServletRequest req, HttpServletResponse resp, List<BaseDevice> devices) {
        VelocityContext context = getVelocityContext();
        String view = req.getParameter("view");
        String showColumns = req.getParameter("showcolumns");
        
        StringBuffer templateData = null;
        
        // With a view other than flat or tree, templateData stays null. Neither branch below
        // renders, and an empty string is printed.
        if ("flat".equalsIgnoreCase(view)) {
            templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                "sys_view_pci_top_flat.vm");
        } else if ("tree".equalsIgnoreCase(view)) {
            templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                "sys_view_pci_top_tree.vm");
        }
        
        StringWriter sw = new StringWriter();
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            
            // Check show extended columns 
            if ("true".equalsIgnoreCase(showColumns)) {
                context.put("showcolumns", true);
            }

            if ("flat".equalsIgnoreCase(view)) {
                context.put("devices", devices);
                velocity.render("sys_view_top_flat", templateData.toString(), context, sw);
            } else if ("tree".equalsIgnoreCase(view)) {
                PCIDeviceList devList = new PCIDeviceList();
                devList.addAll(devices);
                context.put("devices", devList);
                velocity.render("sys_view_top_tree", templateData.toString(), context, sw);                
            }
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the bottom panel view of a PCI scan.
     * 
     * @param req
     * @param resp
     * @param deviceMap
     * @param memoryIOList
     */
    
    protected void buildPciPaneBottom(HttpServletRequest req, HttpServletResponse resp, Map<String, BaseDevice> deviceMap, List<MemoryIO> memoryIOList) {
        VelocityContext context = getVelocityContext();
        StringBuffer sbDebug = new StringBuffer();
        try {
            String view = req.getParameter("view");
            
            String templateName = null;
            StringBuffer templateData = new StringBuffer();
            ArborInformation information = loadInformation();
            // Choose the templates for the requested view
            if ("register".equalsIgnoreCase(view)) {
                templateName = "sys_view_pci_registers";

                // The register view joins five template files into one text in this order, with
                // the main register file last.
                templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "sys_view_pci_registers_normal.vm");
                templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "sys_view_pci_registers_cap14.vm"));
                templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "sys_view_pci_registers_variable.vm"));
                templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "sys_view_pci_registers_userdef.vm"));
                templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "sys_view_pci_registers.vm"));
            } else if ("raw".equalsIgnoreCase("raw")) {
                templateName = "sys_view_raw_filters";
            
            	templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
            			"sys_view_raw.vm");

            	// Raw-view display settings: cellsize falls back to 4 and tablewidth to 800 when
            	// the parameter is not numeric, and offset0 falls back to left when it is null or
            	// empty.
            	if (Validator.isNumeric(req.getParameter("cellsize"))) 
            		context.put("cellsize", Integer.valueOf(req.getParameter("cellsize")));
            	else
            		context.put("cellsize", new Integer(4));

            	if (Validator.isNumeric(req.getParameter("tablewidth"))) 
            		context.put("tablewidth", Integer.valueOf(req.getParameter("tablewidth")));
            	else
            		context.put("tablewidth", new Integer(800));

            	if (Validator.isNullOrEmpty(req.getParameter("offset0")))
            		context.put("offset0", "left");
            	else
            		context.put("offset0", req.getParameter("offset0"));
            }
            
            if (templateName == null) {
                resp.getOutputStream().println("Could not process request.  Unknown or missing 'view' parameter");
                return;
            }

            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            StringWriter sw = new StringWriter();
            
            String bdf = req.getParameter("bdf");
            // An unknown bdf leaves device null, and the device != null check further down then
            // renders nothing.
            BaseDevice device = deviceMap.get(bdf);
            
            DecodeLoader decodeLoader = new DecodeLoader();
            PCIDevice pciDevice = (PCIDevice)device;
            // Any diagnostic text from loading ends the request with just that text. This differs
            // from the memory/IO bottom pane, which prints diagnostics and still renders.
            List<DecodeDescriptor> descriptors = decodeLoader.loadPciDeviceDecodeDescriptors(pciDevice, true, sbDebug);
            
            if (sbDebug.length() > 0) {
                resp.getOutputStream().print("<div>" + sbDebug.toString() + "</div>");
                return;
            }
            
            List<MemoryIO> configList = new ArrayList<MemoryIO>();
            List<MemoryIO> memoryList = new ArrayList<MemoryIO>();
            for (DecodeDescriptor descriptor: descriptors) {
                MemoryIO memoryIO = new MemoryIO();
                memoryIO.setDescriptor(descriptor);
                if (descriptor.getType().equals("pci")) {
                    configList.add(memoryIO);
                    for (ArborRegister register : descriptor.getArborRegisters()) {
                        MemoryIORange range = new MemoryIORange();
                        memoryIO.addRange(range);
                        range.setStart(register.getStart());
                        range.setStop(register.getStop());
                        // Copies the config bytes of the register's inclusive range. A register
                        // from 16 to 19 gives four entries, buffer[16] through buffer[19]. Offsets
                        // must lie inside the device buffer, or the index throws.
                        for (int i = register.getStart(); i <= register.getStop(); i++) {
                            range.addByte(pciDevice.getBuffer()[i]);
                        }
                    }
                    memoryIO.setId(descriptor.getId());
                    
                    // IF RECALLED DEVICE REMOVE THIS TYPE OF DESCRIPTOR AND RELOAD
                    Stack<MemoryIO> removeStack = new Stack<MemoryIO>();
                    for (MemoryIO check : memoryIOList) {
                    	if (check.getId().equals(memoryIO.getId()))
                    		removeStack.push(check);
                    }
                    while (!removeStack.empty()) {
                    	MemoryIO remove = removeStack.pop();
                    	memoryIOList.remove(remove);
                    }
                    memoryIOList.add(memoryIO);
                } else {
                    memoryList.add(memoryIO);
                    memoryIO.setId(descriptor.getId());
                }
                // Every synthesized entry, of either kind, is marked non-contiguous and takes the
                // device's timestamp plus the descriptor's index entry, name, description and
                // type. Only pci-type entries get byte ranges.
                memoryIO.setContiguous(false);
                memoryIO.setTimestamp(pciDevice.getTimestamp());
                memoryIO.setArborIndexEntry(descriptor.getArborIndexEntry());
                
                memoryIO.setName(descriptor.getName());
                memoryIO.setDescription(descriptor.getDescription());
                memoryIO.setScanType(descriptor.getType());
            }
            
            if (device != null) {
                context.put("device", device);
                context.put("filename", scanFile);
                context.put("configList", configList);
                context.put("memoryList", memoryList);
                context.put("debug", sbDebug);

                // Same activation-based decode flag as in the memory/IO bottom pane.
                if (information.isFeatureEnabled(ArborInformation.FEATURE_DECODE))
                    context.put("decode", "enabled");
                else 
                    context.put("decode", "disabled");
                
                velocity.render(templateName, templateData.toString(), context, sw);
                resp.getOutputStream().print(sw.toString());
            }
        } catch (Exception ex) {
            // On failure the debug text gathered so far is written, followed by a Processing
            // Exception line, so the client still gets some output.
            try {
                sbDebug.append("Processing Exception<br/>");
                resp.getOutputStream().print(sbDebug.toString());
            } catch (Exception ex2) {
                ;
            }
            ex.printStackTrace();
        }         
    }
    
    /**
     * Builds the detail panel of a PCI scan.
     * 
     * @param req
     * @param resp
     * @param deviceMap
     */
    
    protected void buildPciPaneDetail(HttpServletRequest req, HttpServletResponse resp, Map<String, BaseDevice> deviceMap) {
        VelocityContext context = getVelocityContext();
        // The glossary is fetched in its own try, so a cache failure only drops the glossary and
        // rendering goes on.
        try {
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("glossary", configSpace.getGlossary());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        String bdf = req.getParameter("bdf");
        String type = req.getParameter("type");
        String address = req.getParameter("address");
        String version = req.getParameter("version");
        String regKey = req.getParameter("regkey");
        String regstart = req.getParameter("regstart");
        String regstop = req.getParameter("regstop");
        String dynamic = req.getParameter("dynamic");
        String dynamicVal = req.getParameter("dynamicval");
        String table = req.getParameter("table");
        String tableStartVal = req.getParameter("table_start");
        String tableCellsVal = req.getParameter("table_cells");
        String tableCellSizeVal = req.getParameter("table_cell_size");
        String suffix = req.getParameter("suffix");
        String regGroup = req.getParameter("reggroup");
        
        // reggroup picks a group-specific template: reggroup=foo selects
        // sys_view_pci_foo_detail.vm. The name is built from request input, so the folder check
        // below runs before the file is read.
        String templateName = "sys_view_pci_detail";
        if (!Validator.isNullOrEmpty(regGroup)) {
            templateName = "sys_view_pci_" + regGroup + "_detail";
        }
        
        String templateDir = configuration.getAppDir() + configuration.getTemplatePath();
        // A template path that resolves outside the template folder, as with reggroup=../x, ends
        // the request with a warning in the log and no body.
        if (!isInsideFolder(new File(templateDir), new File(templateDir + File.separator + templateName + ".vm"))) {
            log.warn("Requested register group template is outside the template folder: " + regGroup);
            return;
        }
        
        StringBuffer macroData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                    "sys_view_pci_macros.vm");        
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                    templateName + ".vm");
        
        StringWriter sw = new StringWriter();
        
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            BaseDevice device = deviceMap.get(bdf);
            PCIDevice pdevice = (PCIDevice)device;
            DecodeDescriptor descriptor = null;
            ArborRegister register = null;
            // offset stays 0 for header registers; for capabilities it becomes the capability's
            // address.
            Integer offset = 0;
            
            if ("header".equalsIgnoreCase(type)) {
                descriptor = pdevice.getHeaderDescriptor();

                // For headers, a requested register group is put into the context before the
                // register lookup. The cap branch never puts one, and the ecap branch puts it
                // after the lookup.
                if (!Validator.isNullOrEmpty(regGroup)) {
                    ArborRegisterGroup registerGroup = descriptor.getArborRegisterGroup(regGroup);
                    context.put("registerGroup", registerGroup );
                }
                register = descriptor.getArborRegister(regstart, regstop, version);
            } else if ("cap".equalsIgnoreCase(type)) {
                CapabilityPointer cp = pdevice.getCapabilityForAddress(address);
                // An address with no capability leaves descriptor and register null, and rendering
                // still goes ahead if the device exists.
                if (cp != null) {
                    descriptor = cp.getDescriptor();
                    offset = cp.getAddress();

                    // Without regkey the register is located by start, stop and version. With
                    // regkey, the key and version locate it, and n_start and n_stop come straight
                    // from the parameters, which must then be integers or parseInt throws.
                    if (Validator.isNullOrEmpty(regKey)) { 
                        register = descriptor.getArborRegister(regstart, regstop, version);
                    }
                    else {
                        register = descriptor.getArborRegister(regKey, version);
                        context.put("n_start", Integer.parseInt(regstart));
                        context.put("n_stop", Integer.parseInt(regstop));

                        if (dynamicVal != null && Validator.isNumeric(dynamicVal)) {
                            Integer dynamicValue = Integer.parseInt(dynamicVal);
                            context.put("dynamicvalue", dynamicValue);

                        }

                     }
                }
            } else if ("ecap".equalsIgnoreCase(type)) {
                // Same lookup as the cap branch; the only difference is the register-group step at
                // its end.
                CapabilityPointer cp = pdevice.getCapabilityForAddress(address);
                if (cp != null) {
                    descriptor = cp.getDescriptor();
                    offset = cp.getAddress();
                    
                    if (Validator.isNullOrEmpty(regKey)) { 
                        register = descriptor.getArborRegister(regstart, regstop, version);
                    }
                    else {
                        register = descriptor.getArborRegister(regKey, version);
                        context.put("n_start", Integer.parseInt(regstart));
                        context.put("n_stop", Integer.parseInt(regstop));

                        if (dynamicVal != null && Validator.isNumeric(dynamicVal)) {
                            Integer dynamicValue = Integer.parseInt(dynamicVal);
                            context.put("dynamicvalue", dynamicValue);

                        }

                    }
                    
                    if (!Validator.isNullOrEmpty(regGroup)) {
                        ArborRegisterGroup registerGroup = descriptor.getArborRegisterGroup(regGroup);
                        context.put("registerGroup", registerGroup );
                    }
                    
                }
            }
            // An unknown bdf makes device null, and then nothing is written.
            if (device != null) {
                context.put("filename", scanFile);
                context.put("device", device);
                context.put("register", register);
                context.put("offset", offset);
                context.put("address", address);
                
                // suffix=* marks the register as not used for the template.
                if ("*".equalsIgnoreCase(suffix)) {
                    context.put("notUsed", true);
                }
                   
                // For a dynamic register, n_start is the register's dynamic multiplier times
                // dynamicval plus its dynamic add, and n_stop keeps the register's width. Example:
                // multiplier 8, add 32 and dynamicval 3 give n_start 56, and a register spanning 4
                // to 7 then gives n_stop 59. These values replace any n_start and n_stop set from
                // the parameters above. A dynamicval that isIntegerBetween(0, 100) rejects leaves
                // dynamic unset.
                if ("true".equalsIgnoreCase(dynamic)) {
                
                	if (Validator.isIntegerBetween(dynamicVal, 0, 100)) {
                    
                		context.put("dynamic", true);

                		Integer dynamicValue = Integer.parseInt(dynamicVal);
                		context.put("dynamicvalue", dynamicValue);
             
                		Integer n_start = register.getDynamicMultiplier() * (dynamicValue) + register.getDynamicAdd();
                		context.put("n_start", n_start);
              
                		Integer n_stop = n_start + (register.getStop() - register.getStart());
                		context.put("n_stop", n_stop);
                
                	} 
				
                } else {    
            
                	// Requests that are not dynamic still pass a dynamicval that is in range
                	// through to the template.
                	if (Validator.isIntegerBetween(dynamicVal, 0, 100)) {
                		Integer dynamicValue = Integer.parseInt(dynamicVal);
                		context.put("dynamicvalue", dynamicValue);
                	}
                }
				
                // For table registers, a missing table_start marks the request notValid. Otherwise
                // start, cell count and cell size are parsed, the start as a long, and a missing
                // count or size then throws.
                if ("true".equalsIgnoreCase(table)) {
                    if (tableStartVal == null){
						context.put("notValid", true);
                    } else {
						Long tableStart = Long.parseLong(tableStartVal);
						context.put("table_start", tableStart);
                    
						Integer tableCells = Integer.parseInt(tableCellsVal);
						context.put("table_cells", tableCells);
                    
						Integer tableCellSize = Integer.parseInt(tableCellSizeVal);
						context.put("table_cell_size", tableCellSize);
                    }
                }             
				
                
                // The macros are placed in front of the detail template so both render as one
                // text.
                velocity.render(templateName, macroData.append(templateData).toString(), context, sw);
                resp.getOutputStream().print(sw.toString());                
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    /**
     * Builds the device popup list for differences in diff view.
     * 
     * @param req
     * @param resp
     * @param system
     * @param information
     */
    protected void buildDiffDlg(HttpServletRequest req, HttpServletResponse resp, ArborSystem system, ArborInformation information) {
        List<BaseDevice> devices = system.getPci().getDevices();
        VelocityContext context = getVelocityContext();

        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "diff_dlg.vm");
        StringWriter sw = new StringWriter();
        
        String view = req.getParameter("view");
        String showColumns = req.getParameter("showcolumns");
        
        if ("true".equalsIgnoreCase(showColumns)) {
            context.put("showcolumns", true);
        }
        
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("filename", scanFile);
            context.put("view", view);
            context.put("information", information);
            context.put("scanType", system.getScanType());
            context.put("scanAddress", system.getScanAddress());
            context.put("busRange", system.getBusRange());
            
            if (devices != null && devices.size() > 0 && devices.get(0).getTimestamp() != null) {
            	Date scanDate = new Date(devices.get(0).getTimestamp());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("timestamp", dateString);
            }
            
            velocity.render("sys_view_index", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the top panel of the diff dialog.
     * 
     * @param req
     * @param resp
     * @param devices
     */
    protected void buildDiffDlgPaneTop(HttpServletRequest req, HttpServletResponse resp, List<BaseDevice> devices) {
        VelocityContext context = getVelocityContext();
        
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                "diff_dlg_top_flat.vm");
        StringWriter sw = new StringWriter();
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            context.put("devices", devices);

            velocity.render("diff_dlg_top_flat", templateData.toString(), context, sw);
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the diff window comparing the devices of two scans.
     * 
     * @param req
     * @param resp
     * @param system
     * @param systemRight
     * @param information
     */
    protected void buildDiffWindow(HttpServletRequest req, HttpServletResponse resp, ArborSystem system, ArborSystem systemRight, ArborInformation information) {
        // A missing devices parameter throws here, outside this method's try, so the exception
        // reaches doGet's generic handler and becomes a 500.
        String[] bdfToCompare = req.getParameter("devices").split(",");
        List<PCIDevice> devices = system.getPci().getDevices(bdfToCompare);
        List<PCIDevice> devicesRight = systemRight.getPci().getDevices(bdfToCompare);
        VelocityContext context = getVelocityContext();

        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "diff_view_pci_index.vm");
        StringWriter sw = new StringWriter();
        
        String view = req.getParameter("view");
        String showColumns = req.getParameter("showcolumns");
        
        if ("true".equalsIgnoreCase(showColumns)) {
            context.put("showcolumns", true);
        }
        
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            String scanFileRight = URLDecoder.decode(req.getParameter("filename_right"), "UTF-8");
            context.put("filename", scanFile);
            context.put("filename_right", scanFileRight);
            context.put("devices", req.getParameter("devices"));
            context.put("view", view);
            context.put("information", information);
            context.put("scanType", system.getScanType());
            context.put("scanAddress", system.getScanAddress());
            context.put("busRange", system.getBusRange());
            
            if (devices != null && devices.size() > 0 && devices.get(0).getTimestamp() != null) {
            	Date scanDate = new Date(devices.get(0).getTimestamp());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("timestamp", dateString);
            } else {
                context.put("timestamp", "Scan Time Unknown");
            }
            
            if (devicesRight != null && devicesRight.size() > 0 && devicesRight.get(0).getTimestamp() != null) {
            	Date scanDate = new Date(devicesRight.get(0).getTimestamp());
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");
                String dateString = sdf.format(scanDate);
                context.put("timestamp_right", dateString);
            } else {
                context.put("timestamp_right", "Scan Time Unknown");
            }
            
            velocity.render("sys_view_index", templateData.toString(), context, sw);
            
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds the top panel of the diff view, marking devices that differ.
     * 
     * @param req
     * @param resp
     * @param system
     * @param systemRight
     * @param information
     */
    protected void buildDiffPaneTop(HttpServletRequest req, HttpServletResponse resp, ArborSystem system, ArborSystem systemRight, ArborInformation information) {
        // As in buildDiffWindow, a missing devices parameter throws outside the try and ends in
        // doGet's generic handler.
        String[] bdfToCompare = req.getParameter("devices").split(",");
        List<PCIDevice> devices = system.getPci().getDevices(bdfToCompare);
        // filled below, one entry (or null) per left device, so each device is listed once
        List<PCIDevice> devicesRight = new ArrayList<PCIDevice>();
        VelocityContext context = getVelocityContext();
        String showColumns = req.getParameter("showcolumns");
        
        StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator + "diff_view_top_flat.vm");
     
        StringWriter sw = new StringWriter();
        
        // Append the right-side device matching each left device, at the same index
        for (PCIDevice device : devices) {
        	// getDevice gives the right-hand device with the same id, or null. Null is still
        	// appended, so index i of devicesRight always pairs with index i of devices.
        	PCIDevice deviceR = systemRight.getPci().getDevice(device.getId());
        	devicesRight.add(deviceR);
        }
        
        try {
            String scanFile = URLDecoder.decode(req.getParameter("filename"), "UTF-8");
            PCIConfigSpace configSpace = (PCIConfigSpace)cacheProvider.getConfigFromCache("pciconfig");
            context.put("pciconfig", configSpace);
            context.put("filename", scanFile);
            
            // Check show extended columns 
            if ("true".equalsIgnoreCase(showColumns)) {
                context.put("showcolumns", true);
            }
            
            for (PCIDevice device : devices) {
            	PCIDevice deviceRight = systemRight.getPci().getDevice(device.getId());
            	
            	if (deviceRight != null) {
            		Short[] buffer = device.getBuffer();
                	Short[] bufferRight = deviceRight.getBuffer();
                	
                	// Two bytes differ when both are present and unequal, or when exactly one is
                	// null. The != test is reached only when at least one is null, so it holds
                	// only when exactly one is null, and two nulls count as equal. Example: [1, 2,
                	// null] and [1, 3, null] differ at index 1, and the loop stops there. The loop
                	// runs over the left buffer's length.
                	for (int i = 0; i < buffer.length; i++) {
                		if (buffer[i] != null && bufferRight[i] != null) {
                			if (!buffer[i].equals(bufferRight[i])) {
                				// hasDiff is only ever set to true here, never cleared.
                				device.setHasDiff(true);
                				deviceRight.setHasDiff(true);
                				break;
                			}
                		} else if ( buffer[i] != bufferRight[i]) {
                			device.setHasDiff(true);
            				deviceRight.setHasDiff(true);
                			break;
                		}
                	}	
            	} else {
            		// A device missing from the right scan is always marked as different.
            		device.setHasDiff(true);
            	}
            }

           	context.put("devices", devices);
           	context.put("devicesRight", devicesRight);
           	velocity.render("diff_view_top_flat", templateData.toString(), context, sw);
            
            resp.getOutputStream().print(sw.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds one side of the bottom panel of the diff view.
     * 
     * @param bdf
     * @param scanFile
     * @param deviceMap
     * @param memoryIOList
     * @param position
     */
    
    protected String buildDiffPaneBottom(String bdf, String scanFile, Map<String, BaseDevice> deviceMap, List<MemoryIO> memoryIOList, String position) {
        VelocityContext context = getVelocityContext();
        StringBuffer sbDebug = new StringBuffer();
        StringWriter sw = new StringWriter();
        
        try {
            String templateName = "diff_view_pci_registers";
            ArborInformation information = loadInformation();
            StringBuffer templateData = FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "diff_view_pci_registers_normal.vm");
            templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "diff_view_pci_registers_variable.vm"));
            templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
                        "diff_view_pci_registers.vm"));
            // The cap14 part is shared with the single-scan register view and is appended last
            // here.
            templateData.append(FileUtils.readFileToStringBuffer(configuration.getAppDir() + configuration.getTemplatePath() + File.separator +
            			"sys_view_pci_registers_cap14.vm"));
            
            BaseDevice device = deviceMap.get(bdf);

            DecodeLoader decodeLoader = new DecodeLoader();
            PCIDevice pciDevice = (PCIDevice)device;
            List<DecodeDescriptor> descriptors = decodeLoader.loadPciDeviceDecodeDescriptors(pciDevice, true, sbDebug);
            
            // Loader diagnostics replace this side's HTML, while the other side is built by its
            // own call.
            if (sbDebug.length() > 0) {
                return "<div>" + sbDebug.toString() + "</div>";
            }
            
            List<MemoryIO> configList = new ArrayList<MemoryIO>();
            List<MemoryIO> memoryList = new ArrayList<MemoryIO>();
            for (DecodeDescriptor descriptor: descriptors) {
                MemoryIO memoryIO = new MemoryIO();
                memoryIO.setDescriptor(descriptor);
                if (descriptor.getType().equals("pci")) {
                    configList.add(memoryIO);
                    for (ArborRegister register : descriptor.getArborRegisters()) {
                        MemoryIORange range = new MemoryIORange();
                        memoryIO.addRange(range);
                        range.setStart(register.getStart());
                        range.setStop(register.getStop());
                        for (int i = register.getStart(); i <= register.getStop(); i++) {
                            range.addByte(pciDevice.getBuffer()[i]);
                        }
                    }
                    memoryIO.setId(descriptor.getId());
                    
                    // IF RECALLED DEVICE REMOVE THIS TYPE OF DESCRIPTOR AND RELOAD
                    Stack<MemoryIO> removeStack = new Stack<MemoryIO>();
                    // As in buildPciPaneBottom, any entry with the same id is removed from the
                    // given list before the new entry is appended.
                    for (MemoryIO check : memoryIOList) {
                    	if (check.getId().equals(memoryIO.getId()))
                    		removeStack.push(check);
                    }
                    while (!removeStack.empty()) {
                    	MemoryIO remove = removeStack.pop();
                    	memoryIOList.remove(remove);
                    }
                    memoryIOList.add(memoryIO);
                } else {
                    memoryList.add(memoryIO);
                    memoryIO.setId(descriptor.getId());
                }
                memoryIO.setContiguous(false);
                memoryIO.setTimestamp(pciDevice.getTimestamp());
                memoryIO.setArborIndexEntry(descriptor.getArborIndexEntry());
                
                memoryIO.setName(descriptor.getName());
                memoryIO.setDescription(descriptor.getDescription());
                memoryIO.setScanType(descriptor.getType());
            }
            
            context.put("device", device);
            context.put("filename", scanFile);
            context.put("configList", configList);
            context.put("memoryList", memoryList);
            context.put("debug", sbDebug);

            if (information.isFeatureEnabled(ArborInformation.FEATURE_DECODE))
                context.put("decode", "enabled");
            else 
                context.put("decode", "disabled");
            
            // position tells the shared template which half it is drawing.
            context.put("position", position);
            
            velocity.render(templateName, templateData.toString(), context, sw);
            
        } catch (Exception ex) {
            // Any failure returns the debug text gathered so far plus a fixed no-matching-device
            // note in place of this side's HTML.
            try {
                ex.printStackTrace();
                sbDebug.append("The Right system has no matching device<br/>");
                return sbDebug.toString();
            } catch (Exception ex2) {
                ;
            }
            
        }
        // Reached after a render or after an exception whose own handler failed; the writer holds
        // whatever was rendered for this side.
        return sw.toString();
    }
}
