/*
 * Scans three configured data directories for reference files, writes one "entry" element per
 * processor or MSR set into an XML index file, and reads that file back into an ArborIndex.
 * buildIndex stores each file's directory as a placeholder string rather than a real path.
 * refreshPathResolver maps those placeholders to absolute paths built from the current
 * configuration, and the two parse methods look them up when loadIndex turns entries into index
 * objects. loadIndex calls buildIndex itself when the index file is missing. The resolver map is
 * static, so every instance shares it.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborIndex;
import com.rentalor.arbor.domain.ArborMsrSetIndexEntry;
import com.rentalor.arbor.domain.ArborProcessorIndexEntry;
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class ReferenceIndexManager {

	/**
	 * Names shared by the writer in buildIndex and the readers in the parse methods; PROCESSOR
	 * names the source element, while PROCESSOR_TYPE is the value of the type attribute, both
	 * being "processor".
	 */
	private static final String TYPE = "type";
	private static final String PROCESSOR_TYPE = "processor";
	private static final String MSRSET_TYPE = "msrset";
	private static final String PROCESSOR = "processor";
	private static final String PROC = "proc";
	private static final String MODEL = "model";
	private static final String FAMILY = "family";
	private static final String NAME = "name";
	private static final String PATH = "filePath";
	private static final String FILENAME = "fileName";

	/**
	 * Placeholder-to-absolute-path map, filled only by refreshPathResolver, which loadIndex calls
	 * before parsing; an entry parsed before any refresh gets a null resolved path.
	 */
	static Map<String, String> pathResolver = new HashMap<String, String>();


	/**
	 * Rebuilds the index from scratch and overwrites the index file; errors are printed rather
	 * than thrown, so a failed build shows only as an index file that is absent or left as it was.
	 */
	public void buildIndex(){

		// Load arborist configuration
		WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");

		// directories that we are going to index
		File normalRentaLorDir 	= new File(configuration.getDocDir() + configuration.getNormalRentaLorDataPath());
		File encryptedRentaLorDir 	= new File(configuration.getAppDir() + configuration.getEncryptedRentaLorDataPath());
		File normalUserDir 			= new File(configuration.getDocDir() + configuration.getNormalUserDataPath());

		File[] paths = new File[]{normalRentaLorDir,encryptedRentaLorDir,normalUserDir};
		// Each placeholder must line up with the directory at the same position in the pathVal
		// chain below, and must equal a key put by refreshPathResolver.
		String[] pseudoPaths = new String[]{
				"{docDir}/{normalRentaLorDataPath}",
				"{appDir}/{encryptedRentaLorDataPath}",
				"{docDir}/{normalUserDataPath}"
		};

		// Get index file
		File index = getIndexFile(configuration);


		Element indexRoot = new Element("arbmsrindex");
		indexRoot.setAttribute("timestamp", Calendar.getInstance().getTime().toString());

		InputStream cis = null;

		for(File path: paths){

			boolean encrypted = false;
			// File.equals compares abstract pathnames, so a normal directory configured to the
			// same path as the encrypted one would also be read as encrypted.
			if(path.equals(encryptedRentaLorDir)){
				encrypted = true;
			}

			/* Every file in the given directory */
			MSRReferenceFileFilter filter = new MSRReferenceFileFilter();
			File[] fileList = path.listFiles(filter);
			// listFiles returns null when the directory is missing or cannot be read; such a
			// directory adds no entries.
			if (fileList == null || fileList.length == 0) {
				continue;
			}

			for (File file : fileList) {
				SAXBuilder builder = new SAXBuilder();
				// Do not resolve external entities in the indexed files.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				InputSource is = new InputSource();

				try {
					if(!encrypted){
						is.setCharacterStream(new FileReader(file));
					}else{
						StreamUtils su = new StreamUtils();
						SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
						cis = su.decryptedFileToStream(file.getAbsolutePath(), key);
						is.setByteStream(cis);
					}
				} catch (IOException | EncryptionException e) {
					e.printStackTrace();
					// An unreadable file is skipped so the remaining files are still indexed.
					continue;
				}
				Document document = null;
				try {
					// A file that fails to parse ends the whole build before the index is written,
					// while the read failures above skip only that one file.
					document = builder.build(is);
				} catch (IOException | JDOMException e) {
					e.printStackTrace();
					return;
				}

				// pathVal is a pseudo path that is resolved later through pathResolver.
				String pathVal = null;
				String fileVal = file.getName();

				if(path.equals(normalRentaLorDir)){
					pathVal = pseudoPaths[0];
				}else if (path.equals(encryptedRentaLorDir)){
					pathVal = pseudoPaths[1];
				}else if(path.equals(normalUserDir)){
					pathVal = pseudoPaths[2];
				}

				Element root = document.getRootElement();

				// The suffix test is case-insensitive and does not require a dot, so "x.ARBREF"
				// matches; an arbref file can yield many processor entries, an arbmsr file at most
				// one msrset entry.
				if(file.getName().toLowerCase().endsWith("arbref")){

					List processorObjs = root.getChildren(PROCESSOR);
					if(processorObjs != null && processorObjs.size() > 0){
						Element processorEl = null;
						for(Object processorObj : processorObjs){

							Element procEntryEl = null;
							// Check that it is the correct class as there are some hidden nodes.
							if(processorObj.getClass().equals(Element.class)){
								processorEl = (Element) processorObj;
								if(processorEl != null){
									// Attributes are written only when present and trimmed here
									// (the name text is already trimmed), so loadIndex reads them
									// back as stored.
									String procName = processorEl.getChildTextTrim(NAME);
									String proc = processorEl.getAttributeValue(PROC);
									String family = processorEl.getAttributeValue(FAMILY);
									String model = processorEl.getAttributeValue(MODEL);

									procEntryEl = new Element("entry");

									procEntryEl.setAttribute(TYPE, PROCESSOR_TYPE);
									if(proc != null)procEntryEl.setAttribute(PROC, proc.trim());
									if(family != null)procEntryEl.setAttribute(FAMILY, family.trim());
									if(model != null)procEntryEl.setAttribute(MODEL, model.trim());
									if(procName != null)procEntryEl.setAttribute(NAME, procName);
									if(pathVal != null)procEntryEl.setAttribute(PATH, pathVal );
									if(fileVal != null)procEntryEl.setAttribute(FILENAME, fileVal);

									indexRoot = indexRoot.addContent(procEntryEl);
								}
							}else{
								return;
							}
						}
					}

				}else if(file.getName().toLowerCase().endsWith("arbmsr")){
					// Only the first msrList child of the root is indexed; a file without one adds
					// nothing.
					Element msrsetEl = root.getChild("msrList");

					if(msrsetEl != null){
						String proc = msrsetEl.getAttributeValue(PROC);
						String family = msrsetEl.getAttributeValue(FAMILY);
						String model = msrsetEl.getAttributeValue(MODEL);

						Element msrsetEntryEl = new Element("entry");
						msrsetEntryEl.setAttribute(TYPE, MSRSET_TYPE);
						if(proc != null)msrsetEntryEl.setAttribute(PROC, proc.trim());
						if(family != null)msrsetEntryEl.setAttribute(FAMILY, family.trim());
						if(model != null)msrsetEntryEl.setAttribute(MODEL, model.trim());
						if(pathVal != null)msrsetEntryEl.setAttribute(PATH, pathVal);
						if(fileVal != null)msrsetEntryEl.setAttribute(FILENAME, fileVal);

						indexRoot = indexRoot.addContent(msrsetEntryEl);
					}
				}
			}
		}

		// The pretty-printed output replaces any previous index file in full.
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		try {
			FileOutputStream stream = new FileOutputStream(index);

			outputter.output(indexRoot, stream);

			stream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Close decryption stream.
		try{
			if(cis != null){
				cis.close();
			}
		}catch(IOException e){
			// Doesn't matter if closing on exception
		}
	}

	/**
	 * Example: appDir "/data/app/" and indexPath "index" give
	 * "/data/app/index/reference_index.xml"; the two values are joined with no separator between
	 * them, mkdir creates only the last directory level, and if it fails the file goes directly
	 * under appDir.
	 */
	private File getIndexFile(WebConfigurationModel configuration){
		String indexDir = configuration.getAppDir()+configuration.getIndexPath();
		if(!FileUtils.fileExists(indexDir)){
			File dir = new File(indexDir);
			if(!dir.mkdir()){
				indexDir = configuration.getAppDir();
			}
		}
		return new File(indexDir+File.separator+"reference_index.xml");
	}


	/**
	 * Reads the index into a fresh ArborIndex; entries whose type is neither msrset nor processor
	 * are skipped, and on a read error the error is printed and the entries added before it are
	 * returned.
	 */
	public ArborIndex loadIndex(){

		WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
		File indexFile = getIndexFile(configuration);

		ArborIndex arbind = new ArborIndex();

		if(indexFile.exists()){

			// Refreshed before parsing so that every entry resolves its placeholder against the
			// current configuration.
			refreshPathResolver(configuration);

			try {
				SAXBuilder builder = new SAXBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new FileReader(indexFile));

				Document document = builder.build(is);
				Element root = document.getRootElement();
				List<Element> entries = root.getChildren("entry");


				for(Element entryEl : entries){
					String type = entryEl.getAttributeValue(TYPE);
					if(type.equals(MSRSET_TYPE)){
						arbind.addIndexEntry(parseMSRSetEntry(entryEl));
					}else if(type.equals(PROCESSOR_TYPE)){
						arbind.addIndexEntry(parseProcessorEntry(entryEl));
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			// Since index file cannot be found, first build it, then load it.
			buildIndex();
			// A build that stops early writes no file: then the index stays empty instead of
			// building again.
			if (indexFile.exists()) {
				// The recursive call runs with the file present, so it takes the reading branch
				// and recurses no further.
				arbind = loadIndex();
			}
		}

		return arbind;
	}

	/**
	 * Missing proc, family or model attributes become empty strings; a placeholder absent from
	 * pathResolver leaves the resolved path null.
	 */
	private ArborMsrSetIndexEntry parseMSRSetEntry(Element entryElement){
		String path = entryElement.getAttributeValue(PATH);
		String file = entryElement.getAttributeValue(FILENAME);
		String proc = entryElement.getAttributeValue(PROC);
		String family = entryElement.getAttributeValue(FAMILY);
		String model = entryElement.getAttributeValue(MODEL);

		ArborMsrSetIndexEntry entry = new ArborMsrSetIndexEntry(path, file);

		entry.setResolvedFilePath(pathResolver.get(path));
		entry.setProc(proc != null? proc: "");
		entry.setFamily(family != null? family : "");
		entry.setModel(model != null? model:"");

		return entry;
	}

	/**
	 * Works like parseMSRSetEntry, with the name attribute added and likewise defaulted to an
	 * empty string.
	 */
	private ArborProcessorIndexEntry parseProcessorEntry(Element entryElement){
		String path = entryElement.getAttributeValue(PATH);
		String file = entryElement.getAttributeValue(FILENAME);
		String proc = entryElement.getAttributeValue(PROC);
		String family = entryElement.getAttributeValue(FAMILY);
		String model = entryElement.getAttributeValue(MODEL);
		String name = entryElement.getAttributeValue(NAME);

		ArborProcessorIndexEntry entry = new ArborProcessorIndexEntry(path, file);
		entry.setResolvedFilePath(pathResolver.get(path));

		entry.setProc(proc != null ? proc : "");
		entry.setFamily(family != null ? family : "");
		entry.setModel(model != null ? model :"");
		entry.setName(name != null ? name : "");

		return entry;
	}

	/**
	 * Uses the same directory expressions as buildIndex but stores absolute paths; put overwrites,
	 * so repeated calls keep exactly these three keys current.
	 */
	static void refreshPathResolver(WebConfigurationModel configuration){
		String normalRentaLorDataFile = new File(configuration.getDocDir() + configuration.getNormalRentaLorDataPath()).getAbsolutePath();
		String encryptedRentaLorDataFile = new File(configuration.getAppDir() + configuration.getEncryptedRentaLorDataPath()).getAbsolutePath();
		String normalUserDataFile = new File(configuration.getDocDir() + configuration.getNormalUserDataPath()).getAbsolutePath();

		// The keys are the data placeholders buildIndex writes into the entries.
		pathResolver.put("{docDir}/{normalRentaLorDataPath}", normalRentaLorDataFile);
		pathResolver.put("{appDir}/{encryptedRentaLorDataPath}", encryptedRentaLorDataFile);
		pathResolver.put("{docDir}/{normalUserDataPath}", normalUserDataFile);
	}
}
