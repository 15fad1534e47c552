/*
 * Reads and writes an ArborInformation object as XStream XML, either as a plain file or through
 * StreamUtils encryption. Loading goes through createReader, which limits which types may be
 * rebuilt, while saving uses a default XStream; failures are printed, not thrown.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborEnumerations;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.StreamUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.SecretKey;

public class InformationLoader {

	/**
	 * Its bytes feed getSecretKey for both encrypted load and encrypted save, so both must use the
	 * same value for a saved file to be readable.
	 */
	private String cipherKey = "CHANGE_ME_CIPHER_KEY";

	private XStream createReader() {
		XStream xs = new XStream(new StaxDriver());
		// Every type is denied first, so only the permissions added after this line decide what
		// the XML may name.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.addPermission(ArrayTypePermission.ARRAYS);
		xs.allowTypes(new Class[] { String.class, Date.class });
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypeHierarchy(Map.Entry.class);
		xs.allowTypeHierarchy(Calendar.class);
		xs.allowTypeHierarchy(TimeZone.class);
		// Any class under the domain package or its subpackages may be created, which includes
		// ArborInformation itself.
		xs.allowTypesByWildcard(new String[] { "com.rentalor.arbor.domain.**" });
		return xs;
	}
	/**
	 * Load information.
	 *
	 * @param file the file
	 * @param isEncrypted the is encrypted
	 * @return the arbor information
	 */
	public ArborInformation loadInformation(String file, boolean isEncrypted){
		
		InputStream is = null;
		ArborInformation arborInformation = new ArborInformation();
		
		// A missing file is not an error: a fresh object marked ACTIVATION_FIRST is returned
		// without reading anything.
		if (!FileUtils.fileExists(file)){
			arborInformation.setActivationType(ArborEnumerations.ActivationTypeEnumeration.ACTIVATION_FIRST);
			return arborInformation;
		}
		
		try {
			if (isEncrypted){
				StreamUtils su = new StreamUtils();
				SecretKey key = su.getSecretKey(cipherKey.getBytes());
				is = su.decryptedFileToStream(file, key);
				XStream xs = createReader();
				// fromXML with a root argument fills the existing arborInformation instead of
				// creating a new object.
				xs.fromXML(is, arborInformation);
			}else {
				is = new FileInputStream(file);
				XStream xs = createReader();
				xs.fromXML(is, arborInformation);
			}
		} catch (Exception ex){
			ex.printStackTrace();
			// Any read, decrypt or parse failure yields null, so callers get null for a corrupt
			// file but a non-null object for a missing one.
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}

		}
		return arborInformation;
	}

	/**
	 * Save information.
	 *
	 * @param arborInformation the arbor information
	 * @param file the file
	 * @param isEncrypted the is encrypted
	 */
	public void saveInformation(ArborInformation arborInformation, String file, boolean isEncrypted){
		
		InputStream is = null;
		
		try {
			
			
			if (isEncrypted){
		 		StreamUtils su = new StreamUtils();
		 		SecretKey key = su.getSecretKey(cipherKey.getBytes());

				XStream xs = new XStream(new StaxDriver());
				String xml = xs.toXML(arborInformation);
				is = new ByteArrayInputStream(xml.getBytes());
				su.encryptStreamToFile(is, file, key);
			}else {
		 		XStream xs = new XStream(new StaxDriver());
		 		String xml = xs.toXML(arborInformation);
		 		FileUtils.writeStringToFile(file, xml, "UTF8");
			}
		} catch (Exception ex){
			// Failures are only printed; the caller gets no signal that the file was not written.
			ex.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}

		}
	}
	
}
