/*
 * Loads a class-code XML file, plain or encrypted, into a map of PCIClass objects keyed by their
 * ids. Each class element supplies an id and a name, and its subclass and program children become
 * PCISubClassProgInterface entries on that class. Errors are printed, and the map holds whatever
 * classes were read before the failure.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCISubClassProgInterface;
import com.rentalor.arbor.services.utils.EncryptionException;
import com.rentalor.arbor.services.utils.StreamUtils;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ClassCodeLoader
{	
	/**
	 * Load the class-codes XML file.
	 * 
	 * @param file String
	 * @param encrypted Boolean
	 * @return Map<String, PCIClass>
	 */
	public Map<String, PCIClass> load(String file, Boolean encrypted)
	{
		Map<String, PCIClass> map = new HashMap<String, PCIClass>();
		InputStream cis = null;
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource is = new InputSource();
			
			// Plain files are read as characters. Encrypted files are decrypted with a key derived
			// from the StreamUtils pass phrase and read as bytes.
			if (!encrypted)
				is.setCharacterStream(new FileReader(file));
			else
			{
				StreamUtils su = new StreamUtils();
				SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
				// cis is kept in a field-level local so the finally block can close the decrypted
				// stream.
				cis = su.decryptedFileToStream(file, key);	
				is.setByteStream(cis);
			}
			
			Document document = builder.build(is);
			Element root = document.getRootElement();
			List<Element> classNodes = root.getChildren("class");
			for (int n=0; n<classNodes.size(); n++)
			{
				Element classElement = classNodes.get(n);
				// Class and subclass ids are upper-cased, so lookups on the map are
				// case-insensitive only if callers upper-case their keys too; program ids are kept
				// as written.
				String classId = classElement.getAttribute("id").getValue().toUpperCase();
				String className = classElement.getChild("name").getValue();
				PCIClass pciClass = new PCIClass(classId, className);
				// The class is put in the map before its subclasses are read. With duplicate ids,
				// the later class element replaces the earlier one.
				map.put(pciClass.getId(), pciClass);
				
				List<Element> subClassRows = classElement.getChildren("subclass");
				
				for (int i=0; i<subClassRows.size(); i++)
				{
					Element subClassElement = subClassRows.get(i);
					String subClassId = subClassElement.getAttribute("id").getValue().toUpperCase();
					
					List<Element> progs = subClassElement.getChildren("program");
					
					for (int j=0; j<progs.size(); j++)
					{
						Element programElement = progs.get(j);
						String programId = programElement.getAttributeValue("id");
						String meaning = programElement.getChild("meaning").getValue();
						// When there is no abbr child, the meaning text is used as the
						// abbreviation.
						String abbreviation = (programElement.getChild("abbr") != null ? programElement.getChild("abbr").getValue() : meaning);
						pciClass.addPCISubClassProgInterface(new PCISubClassProgInterface(subClassId, programId, meaning, abbreviation));
					}
				}
			}
		}
		catch (IOException | JDOMException | EncryptionException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (cis != null)
					cis.close();
			}
			catch (Exception e) {}
		}
		
		return map;
	}
}
