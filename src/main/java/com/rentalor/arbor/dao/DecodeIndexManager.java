package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborCpuIdIndexEntry;
import com.rentalor.arbor.domain.ArborDeviceIndexEntry;
import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborIndexEntry;
import com.rentalor.arbor.domain.ArborMemoryIndexEntry;
import com.rentalor.arbor.domain.ArborMsrIndexEntry;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.EncryptionException;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.StreamUtils;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Class managing creation and usage of metadata index on decode files. It uses
 * a dedicated index XML file that is built with decode file 
 * metadata stored and to be used at runtime for processing client requests on
 * events and device configuration.
 * Multiple index entries are allowed for tagged decode files (possible overlaps).
 */

public class DecodeIndexManager {
	    
	/**
	 * Shared by every method here; buildIndex logs each decode file and the output path at debug
	 * level.
	 */
	protected Log log = LogFactory.getLog(getClass());

	//XML internal type types
	private static final String DEVICETYPE = "device";
	private static final String MEMORYIOTYPE = "memoryio";
	private static final String MSRTYPE = "msr";
	private static final String CPUIDTYPE = "cpuid";

	//XML element/attribute names
	private static final String DEVICEID = "deviceId";
	private static final String VENDORID = "vendorId";
	private static final String CAP = "capability";
	private static final String ECAP = "ecapability";
	private static final String CLASSCODE = "classCode";
	private static final String PCI = "pci";
	private static final String MEMORY = "memory";
	private static final String IO = "io";
	private static final String MEMORYIO = "memoryIo";
	private static final String PROC = "proc";
	private static final String MODEL = "model";
	private static final String FAMILY = "family";
	public static final String TAG = "tag";
	
	
	/**
	 * Maps the path macros written into the index to absolute folders. It is static, so it is
	 * shared across instances and refilled by refreshPathResolver on each loadIndex.
	 */
	static Map<String,String> pathResolver = new HashMap<String,String>();
	
	/**
	 * Builds decode metadata index for all decode files in relevant folders.
	 */
	public void buildIndex() {
		
		/* get Web Configuration */
		WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
	
		/* set folder paths */
		File path1 = new File(configuration.getDocDir() + configuration.getNormalRentaLorDecodePath());
		// Only this folder is read through decryption; the check further down compares each folder
		// against path2 by equality.
		File path2 = new File(configuration.getAppDir() + configuration.getEncryptedRentaLorDecodePath());
		File path3 = new File(configuration.getDocDir() + configuration.getNormalUserDecodePath());
		File[] paths = {path1, path2, path3};
		// Same order as paths, so pseudoPaths[i] names paths[i]. The index stores these macros,
		// not absolute paths, and refreshPathResolver must use the same three strings.
		String[] pseudoPaths = {"{docDir}/{normalRentaLorDecodePath}", "{appDir}/{encryptedRentaLorDecodePath}", "{docDir}/{normalUserDecodePath}"};
		
		/* determine location of index file and create its folder if needed */
		File index = getIndexFile(configuration);

		/* create XML structure */
		log.debug("Index file to be written: " + index.getAbsolutePath());
		// The root is built in memory and written once after every folder is scanned, so a failure
		// while writing leaves no new index.
		Element indexRoot = new Element("arbindex");
		indexRoot.setAttribute("timestamp", Calendar.getInstance().getTime().toString());
		
		/* loop through all folders */
		for(File path : paths)
			/* if folder exists */
			if(path.exists())
			{
				// Reset for each folder, since only path2 holds encrypted files.
				boolean encrypted = false;
				/* check if encrypted */
				if(path.equals(path2))
					encrypted = true;
				
				/* instantiate filter */
				ArborDecodeFileFilter filter = new ArborDecodeFileFilter();
				
				/* get list of decode files */
				File[] fileList = path.listFiles(filter);
				
				/* iterate through decode files */
		    	for(File file:fileList)
		    	{
					// Every value below starts as null or false for each file, so attributes from
					// one file never carry into the entry for the next.
					log.debug("Processing file: " + file.getAbsolutePath());

					/* initialize decode index entry values */
					String type = null;
					String vendorId = null;
					String deviceId = null;
					String cap = null;
					String ecap = null;
					String classcode = null;
					String proc = null;
					String family = null;
					String model = null;
					String tag = null;
					boolean pci = false;
					boolean memoryio = false;
		    		
		    		/* set up file reader */
		    		InputSource is = new InputSource();
		    		// A new builder per file; external entities and DTD loading are switched off
		    		// before parsing.
		    		SAXBuilder builder = new SAXBuilder();
		    		/* do not resolve external entities or DTDs in decode files */
		    		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    		try {
		    			// If opening or decrypting fails, the InputSource stays empty. The build
		    			// call then throws, and the file is skipped by the catch blocks below.
		    			if(! encrypted)
		    				is.setCharacterStream(new FileReader(file));
		    			else
		    			{
				    		StreamUtils su = new StreamUtils();
				    		SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
				    		InputStream cis = su.decryptedFileToStream(file.getAbsolutePath(), key);
				    		is.setByteStream(cis);
		    			}
					} catch (IOException | EncryptionException e) {
						log.debug(e.getMessage());
						e.printStackTrace();
					}
		    		
					Document document = null;
					try {
						// Any failure, checked or not, skips only this file and the scan goes on
						// with the next one.
						document = builder.build(is);
					} catch (IOException e) {
						log.debug(file.getAbsolutePath());
						e.printStackTrace();
						
						/* continue with the next decode file */
						continue;
					}
					catch (JDOMException e) {
						log.debug(file.getAbsolutePath());
						e.printStackTrace();

						/* continue with the next decode file */
						continue;
					}
					catch (Exception e) {
						log.debug(file.getAbsolutePath());
						e.printStackTrace();
						
						/* continue with the next decode file */
						continue;
					}

				    // Children are looked up only directly under the root. When more than one kind
				    // is present, the if-chain below gives priority in this order: device,
				    // memory/io, msr, cpuid.
				    Element root = document.getRootElement();
				    Element devEl = root.getChild(DEVICETYPE);
				    Element memoryEl = root.getChild(MEMORY);
				    Element ioEl = root.getChild(IO);
				    Element msrEl = root.getChild(MSRTYPE);
				    Element cpuIdEl = root.getChild(CPUIDTYPE);
				    
				    /* determine type of decode file */
				    if(devEl != null)
				    {
				    	type = DEVICETYPE;
				    	vendorId = devEl.getAttributeValue(VENDORID);
						deviceId = devEl.getAttributeValue(DEVICEID);
						cap = devEl.getAttributeValue(CAP);
						ecap = devEl.getAttributeValue(ECAP);
						classcode = devEl.getAttributeValue(CLASSCODE);
						tag = devEl.getAttributeValue(TAG);
						
						// Marks an entry as pci when the device element has a pci child.
						if(devEl.getChild(PCI) != null)
							pci = true;
						
						// A device with a memory or io child is also marked memoryio.
						if(devEl.getChild(MEMORY) != null || devEl.getChild(IO) != null)
							memoryio = true;
				    }
				    else if(memoryEl != null || ioEl != null)
				    {
				    	// For a memory/io file the tag comes from the memory element when it
				    	// exists, and from io otherwise.
				    	type = MEMORYIOTYPE;
				    	if(memoryEl != null)
				    		tag = memoryEl.getAttributeValue(TAG);
				    	else
				    		tag = ioEl.getAttributeValue(TAG);
				    	memoryio = true;
				    }
				    else if(msrEl != null)
				    {
				    	type = MSRTYPE;
				    	proc = msrEl.getAttributeValue(PROC);
						model = msrEl.getAttributeValue(MODEL);
						family = msrEl.getAttributeValue(FAMILY);
						tag = msrEl.getAttributeValue(TAG);
				    }
				    else if(cpuIdEl != null)
				    {
				    	type = CPUIDTYPE;
				    	proc = cpuIdEl.getAttributeValue(PROC);
						model = cpuIdEl.getAttributeValue(MODEL);
						family = cpuIdEl.getAttributeValue(FAMILY);
						tag = cpuIdEl.getAttributeValue(TAG);
				    }
				    else 
				    	type = "unknown";
				    
					/* create new entry XML element */
					Element entryEl = new Element("entry");
					
					/* add entry type */
					entryEl.setAttribute("type", type);
					
					/* add entry tag if it exists */
					if(tag != null)
						entryEl.setAttribute(TAG, tag.toLowerCase());
					
					/* for DEVICE type, add all available static attributes */
					if(type.equals(DEVICETYPE))
					{
						// Attributes that are null are left out, and loadIndex reads an absent
						// attribute back as "".
						if(vendorId != null)
							entryEl.setAttribute(VENDORID, vendorId);
						if(deviceId != null)
							entryEl.setAttribute(DEVICEID, deviceId);
						if(cap != null)
							entryEl.setAttribute(CAP, cap);
						if(ecap != null)
							entryEl.setAttribute(ECAP, ecap);
						if(classcode != null)
							entryEl.setAttribute(CLASSCODE, classcode);
					}
					else if (type.equals(MSRTYPE))
					{
						if(proc != null)
							entryEl.setAttribute(PROC, proc);
						if (model != null)
							entryEl.setAttribute(MODEL, model);
						if(family != null)
							entryEl.setAttribute(FAMILY, family);
					}
					else if (type.equals(CPUIDTYPE))
					{
						if(proc != null)
							entryEl.setAttribute(PROC, proc);
						if (model != null)
							entryEl.setAttribute(MODEL, model);
						if(family != null)
							entryEl.setAttribute(FAMILY, family);
					}

					/* add boolean static attributes */
					entryEl.setAttribute(PCI, Boolean.toString(pci));
					// pci and memoryio are always written, including on unknown entries, so
					// parseBoolean on load never sees null.
					entryEl.setAttribute(MEMORYIO, Boolean.toString(memoryio));
					
					
					/* start creating index element */
				    String pathVal = null;
				    // Only the bare name is stored; the folder is kept as the macro from
				    // pseudoPaths.
				    String fileVal = file.getName();
				    
				    /* determine file path */
				    if(path.equals(path1))
				    	pathVal = pseudoPaths[0];
					else if (path.equals(path2))
						pathVal = pseudoPaths[1];
					else if (path.equals(path3))
						pathVal = pseudoPaths[2];
				    
				    /* add file path and name attributes to index entry and complete it */
				    entryEl.setAttribute("filePath", pathVal);
				    entryEl.setAttribute("fileName", fileVal);

				    /* add entry to index */
					indexRoot = indexRoot.addContent(entryEl);
		    	}//end-loop thru decode files in one folder
			}//end-loop thru all decode folders
		    	
			// The stream is closed only on success, so an exception from output leaves it open.
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			try {
				log.debug("Writing file: " + index.getAbsolutePath());
				// Overwrites any existing index file.
				FileOutputStream stream = new FileOutputStream(index);
				outputter.output(indexRoot, stream);
				stream.close();
				log.debug("Done");
				
			} catch (FileNotFoundException e) {
				log.debug(e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				log.debug(e.getMessage());
				e.printStackTrace();
			}
	}
	
	/**
	 * Gets index file object, creating the index folder if it doesn't exist yet.
	 * @param configuration
	 * @return File for reading/writing metadata index
	 */
	private File getIndexFile(WebConfigurationModel configuration){
		// The app dir and index path are joined as plain strings, so the configured values must
		// provide any separator between them.
		String indexDir = configuration.getAppDir() + configuration.getIndexPath();

		/* create index subfolder if it doesn't exist yet */
		if(! FileUtils.fileExists(indexDir))
		{
			File dir = new File(indexDir);
			
			// mkdir creates only the last folder level. If it fails, the index goes straight into
			// the app dir.
			if(! dir.mkdir())
				/* fall back to app folder */
				indexDir = configuration.getAppDir();
		}
		
		// Both buildIndex and loadIndex call this, so writer and reader resolve the same file.
		return new File(indexDir + File.separator + "decode_index.xml");
	}
	
	/**
	 * Loads decode index XML file into ArborIndex.
	 * 
	 * @return Entry index object
	 */
	public ArborIndex loadIndex(){
    		
		/* get Web Configuration */
		WebConfigurationModel configuration = (WebConfigurationModel)WebFactory.getBean("webConfiguration");
		
		/* get decode index file */
		File index = getIndexFile(configuration);
		
		/* create empty result object */
		ArborIndex arbind = new ArborIndex();
		
		/* if index file exists */
		if(index.exists())
		{
			/* refresh hash map used to resolve path macros to confgured paths */
			refreshPathResolver(configuration);
			
			// On any read or parse error the trace is printed and the index returned may be empty
			// or partial.
			try {
				/* set up XML reader */
				SAXBuilder builder = new SAXBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new FileReader(index));
				Document document = builder.build(is);
			    Element root = document.getRootElement();
			    @SuppressWarnings("unchecked")
				List<Element> entryList = root.getChildren("entry");
			    
			    /* loop through index entries */
			    for(Element entryEl : entryList)
			    {
			    	/* depending on entry type process accordingly */
			    	String type = entryEl.getAttributeValue("type");
			    	// Entries of an unknown type, including those buildIndex wrote as "unknown",
			    	// are skipped. An entry with no type attribute makes type null, and equals
			    	// throws.
			    	if(type.equals(DEVICETYPE))    arbind.addIndexEntry(parseDeviceIndexEntry(entryEl));
			    	else if(type.equals(MEMORYIOTYPE)) arbind.addIndexEntry(parseMemoryIndexEntry(entryEl));
			    	else if(type.equals(MSRTYPE))  arbind.addIndexEntry(parseMsrIndexEntry(entryEl));
			    	else if(type.equals(CPUIDTYPE))  arbind.addIndexEntry(parseCpuIdIndexEntry(entryEl));
			    	else continue;
			    }
			}
			catch(FileNotFoundException e) {
				e.printStackTrace();
			}
			catch(IOException | JDOMException e) {
				e.printStackTrace();
			}
		}
		
		// When there is no index file, an empty ArborIndex is returned rather than null.
		return arbind;
	}
	
	/**
	 * Creates MEMORYIO entry object by parsing provided XML element.
	 * @param entry
	 * @return ArborMemoryIndexEntry 
	 */
	private ArborIndexEntry parseMemoryIndexEntry(Element entry) {
		// Tags are lowercased here as well as on write, so a hand-edited index still matches
		// lower-case lookups.
		ArborMemoryIndexEntry memIndEntry = new ArborMemoryIndexEntry(entry.getAttributeValue("filePath"), entry.getAttributeValue("fileName"));
		memIndEntry.setTag(entry.getAttributeValue(TAG) != null ? entry.getAttributeValue(TAG).toLowerCase() : "");
		return memIndEntry;
	}

	/**
	 * Creates device entry object by parsing provided XML element.
	 * @param entry
	 */
	private ArborDeviceIndexEntry parseDeviceIndexEntry(Element entry) {
		ArborDeviceIndexEntry devIndEntry = new ArborDeviceIndexEntry(entry.getAttributeValue("filePath"), entry.getAttributeValue("fileName"));
		// Only device entries get a resolved path. An unknown macro gives null.
		devIndEntry.setResolvedFilePath(pathResolver.get(entry.getAttributeValue("filePath")));
		devIndEntry.setVendorId(entry.getAttributeValue(VENDORID) != null ? entry.getAttributeValue(VENDORID) : "");
		devIndEntry.setDeviceId(entry.getAttributeValue(DEVICEID) != null ? entry.getAttributeValue(DEVICEID) : "");
		devIndEntry.setCapabilityId(entry.getAttributeValue(CAP) != null ? entry.getAttributeValue(CAP) : "");
		devIndEntry.setExtendedCapabilityId(entry.getAttributeValue(ECAP) != null ? entry.getAttributeValue(ECAP) : "");
		devIndEntry.setClassCode(entry.getAttributeValue(CLASSCODE) != null ? entry.getAttributeValue(CLASSCODE) : "");
		// The key is the bare file name, so device files with the same name in different folders
		// share a key.
		devIndEntry.setKey(entry.getAttributeValue("fileName"));
		// parseBoolean returns false for a missing or non-"true" value.
		devIndEntry.setPci(Boolean.parseBoolean(entry.getAttributeValue(PCI)));
		devIndEntry.setMemoryio(Boolean.parseBoolean(entry.getAttributeValue(MEMORYIO)));
		devIndEntry.setTag(entry.getAttributeValue(TAG) != null ? entry.getAttributeValue(TAG).toLowerCase() : "");
		return devIndEntry;
	}

	/**
	 * Creates MSR entry object by parsing provided XML element.
	 * @param entry
	 */
	private ArborMsrIndexEntry parseMsrIndexEntry(Element entry) {
		// Unlike device entries, missing proc, model or family stay null here rather than becoming
		// "".
		ArborMsrIndexEntry msrIndEntry = new ArborMsrIndexEntry(entry.getAttributeValue("filePath"), entry.getAttributeValue("fileName"));
		msrIndEntry.setProc(entry.getAttributeValue(PROC));
		msrIndEntry.setModel(entry.getAttributeValue(MODEL));
		msrIndEntry.setFamily(entry.getAttributeValue(FAMILY));
		msrIndEntry.setTag(entry.getAttributeValue(TAG) != null ? entry.getAttributeValue(TAG).toLowerCase() : "");
		return msrIndEntry;
	}

	/**
	 * Creates CPUID entry object by parsing provided XML element.
	 * @param entry
	 */
	private ArborIndexEntry parseCpuIdIndexEntry(Element entry) {
		ArborCpuIdIndexEntry cpuIdIndEntry = new ArborCpuIdIndexEntry(entry.getAttributeValue("filePath"), entry.getAttributeValue("fileName"));
		cpuIdIndEntry.setProc(entry.getAttributeValue(PROC));
		cpuIdIndEntry.setModel(entry.getAttributeValue(MODEL));
		cpuIdIndEntry.setFamily(entry.getAttributeValue(FAMILY));
		cpuIdIndEntry.setTag(entry.getAttributeValue(TAG) != null ? entry.getAttributeValue(TAG).toLowerCase() : "");
		return cpuIdIndEntry;
	}

	/**
	 * Builds/refreshes hash map used to convert decode path macros in index into
	 * actual configured paths.
	 * @param configuration
	 */
	static void refreshPathResolver(WebConfigurationModel configuration)
	{
		// These must match the pseudoPaths strings in buildIndex exactly, or lookups in
		// parseDeviceIndexEntry return null.
		String path1 = new File(configuration.getDocDir() + configuration.getNormalRentaLorDecodePath()).getAbsolutePath();
		String path2 = new File(configuration.getAppDir() + configuration.getEncryptedRentaLorDecodePath()).getAbsolutePath();
		String path3 = new File(configuration.getDocDir() + configuration.getNormalUserDecodePath()).getAbsolutePath();

		pathResolver.put("{docDir}/{normalRentaLorDecodePath}", path1);
		pathResolver.put("{appDir}/{encryptedRentaLorDecodePath}", path2);
		pathResolver.put("{docDir}/{normalUserDecodePath}", path3);
	}

}
