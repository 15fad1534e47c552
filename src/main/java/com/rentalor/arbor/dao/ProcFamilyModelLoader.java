package com.rentalor.arbor.dao;

import com.rentalor.arbor.services.utils.EncryptionException;
import com.rentalor.arbor.services.utils.StreamUtils;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/*
 * Example file
 * <msrlist>
  <msr proc="intel" family="06H" model="01CH">
  <name>Processor family name</name>
  <description1>Description of the family name</description1>
 </msr>
 </msrlist>
 */
public class ProcFamilyModelLoader {

	/**
	 * Reads an msr list and maps each key "proc.family.model" to the <name> text of its entry.
	 * Read, decryption and parse errors are only printed, so the result is then an empty map.
	 */
	public Map<String, String> load(String file, Boolean encrypted){
		Map<String, String> map = new HashMap<String, String>();
		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities in the parsed files.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputSource is = new InputSource();
		InputStream cis = null;
		
		Document document = null;
		Element root = null;

		try {
			
			if(!encrypted){
				is.setCharacterStream(new FileReader(file));
			}else{
				StreamUtils su = new StreamUtils();
				SecretKey key = su.getSecretKey(StreamUtils.getPassPhraseInBytes());
				cis = su.decryptedFileToStream(file, key);
				is.setByteStream(cis);
			}
		
			document = builder.build(is);
			root = document.getRootElement();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (EncryptionException e) {
			e.printStackTrace();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (root == null) {
			return map;
		}

		  List msrNodes = root.getChildren("msr");
		  Element msrNode = null;
		  Iterator i = msrNodes.iterator();
		  while (i.hasNext()) {

			  Object nextNode = i.next();
			  
			  /* Check that it is the correct class as there are some hidden nodes. */
			  if(nextNode.getClass().equals(Element.class)){
			    msrNode = (Element) nextNode;

			  }else{
			    // The loop stops at the first child that is not exactly an Element, and later msr
			    // entries are skipped.
			    break;
			  }
			  
			  /* Output string in format for example = am.10.32 */
			  String proc = msrNode.getAttributeValue("proc");
			  String family = msrNode.getAttributeValue("family"); // 06H for example which would be 6
			  
			  // 06H -> 06 for family
			  if(family.trim().toLowerCase().endsWith("h")){
				  // A trailing "h" marks hex and is dropped, so "06H" becomes "06".
				  family= family.trim().substring(0, family.length()-1).toUpperCase();
			  }
			  
			  String model = msrNode.getAttributeValue("model");	// 02H for example 02
			  String name = msrNode.getChildTextTrim("name");
			  
			  
			  // handle range             
			  if(model.contains("-")){
				  String[] rangeMinMax = model.trim().split("-");
				  // Keys are padded to the width of the longer bound minus its "h" suffix. For
				  // "01AH-01CH" the width is 3, giving keys 01A, 01B and 01C.
				  Integer strLen = (rangeMinMax[0].length() >= rangeMinMax[1].length() ? rangeMinMax[0].length()-1 : rangeMinMax[1].length()-1);
				  Integer min = parseInteger(rangeMinMax[0]);
				  Integer max = parseInteger(rangeMinMax[1]);
				  
				  
				  // Both bounds are included.
				  for(Integer n=min; n <= max; n++){
	
					  String key = proc.trim()+"."+family+"."+ toHex(n,strLen);
					  map.put(key,name);
				  }
			  }else if (model.contains(",")){
				  // Entries are lowercased first, so only entries ending in "h" are uppercased
				  // again. For "1ah,1bh" the keys end in 1A and 1B.
				  String[] models = model.trim().toLowerCase().split(",");
				  for(String entry: models){
					  
					  if (entry.endsWith("h")){
						  entry = entry.substring(0, entry.length()-1).toUpperCase();
					  }
					  String key = proc.trim()+"."+family+"."+ entry;
					  map.put(key, name);
				  }
			  }
			  else{
				  
				  if(model.trim().toLowerCase().endsWith("h")){
					  model= model.trim().substring(0, model.length()-1).toUpperCase();
				  }
				  String key = proc+"."+family+"."+ model;
				  map.put(key,name);
			  }
		  }
		  return map;
	}
	
	// model string can come in two flavors:
	// <= A single integer value (base 10) e.g if modelString == "42", the return value would be 42.
	// <= A single hex value with an "h" suffix e.g. if the string == "2AH", the return value would be 42.
	private Integer parseInteger(String s){
		// Parses hex when the value ends in "h" and decimal otherwise. "2AH" gives 42 and "42"
		// gives 42. Any other text throws NumberFormatException.
		if(s == null){
			return null;
		}
		String s2 = s.trim().toLowerCase();
		if(s2.endsWith("h")){
			s2 = s2.substring(0, s2.length()-1);
			return Integer.parseInt(s2, 16);
		}else{
			return Integer.parseInt(s2, 10);
		}
	}
	
	/**
	 * Pads with leading zeros up to the given length but never cuts a longer value. For example,
	 * toHex(10, 3) gives "00A".
	 */
	private String toHex(Integer i, Integer length){
		String hex = Integer.toHexString(i).toUpperCase();
		while(hex.length() < length){
			hex = "0"+hex;
		}
		return hex;
	}
	
}
