/*
 * Handles requests that build, save and inspect streams and that parse a single PCI device
 * snippet. Each action method reads its input from the xmlPayload, streamKey and tabKey properties
 * and leaves an XML response in xmlResponse. Streams are kept in the cache provider inherited from
 * the base action: saveStream and readStreamFromFile put a stream there under its own key, and
 * saveTab, saveOutput and writeStreamToFile look it up by streamKey, so a stream must be cached
 * before tabs or outputs can be added to it or it can be written out. Each action method catches
 * any exception thrown while doing its work, records an ERROR status with a message, and still
 * writes a response.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.dao.StreamDao;
import com.rentalor.arbor.dao.SystemScanLoader;
import com.rentalor.arbor.domain.ArborAddress;
import com.rentalor.arbor.domain.ArborFieldMap;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborRegisterFieldTest;
import com.rentalor.arbor.domain.ArborRegisterGroup;
import com.rentalor.arbor.domain.ArborTest;
import com.rentalor.arbor.domain.ArborVersion;
import com.rentalor.arbor.domain.BaseDevice;
import com.rentalor.arbor.domain.CapabilityPointer;
import com.rentalor.arbor.domain.DecodeDescriptor;
import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.domain.PCISubClassProgInterface;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.PCIVendorDevice;
import com.rentalor.arbor.domain.stream.ArborOutput;
import com.rentalor.arbor.domain.stream.ArborStream;
import com.rentalor.arbor.domain.stream.ArborTab;
import com.rentalor.arbor.response.ArborMessage;
import com.rentalor.arbor.response.ParsePciResponse;
import com.rentalor.arbor.response.StreamResponse;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public class StreamAction extends BaseArborAction {
	/**
	 * XML request body whose content depends on the method: a whole stream, a tab, an output or a
	 * PCI device snippet.
	 */
	private String xmlPayload;
	/**
	 * Serialized response that every action method sets, for the view to return.
	 */
	private String xmlResponse;
	private String tabKey;
	private String streamKey;
	/**
	 * Set by viewStream to the stream found in cache or read from disk.
	 */
	private ArborStream stream;

	public String getXmlPayload() {
		return xmlPayload;
	}

	public void setXmlPayload(String xmlPayload) {
		this.xmlPayload = xmlPayload;
	}

	public String getXmlResponse() {
		return xmlResponse;
	}

	public String getTabKey() {
		return tabKey;
	}

	public void setTabKey(String tabKey) {
		this.tabKey = tabKey;
	}

	public String getStreamKey() {
		return streamKey;
	}

	public void setStreamKey(String streamKey) {
		this.streamKey = streamKey;
	}

	public ArborStream getStream() {
		return stream;
	}

	public void setStream(ArborStream stream) {
		this.stream = stream;
	}

	/**
	 * Rejects a key that, after normalization, is absolute, has a root or climbs above its base
	 * directory. For example, "a/../../x" normalizes to "../x" and is rejected, while "a/../b"
	 * becomes "b" and passes. A null key passes through unchanged. The key is returned as given,
	 * not in its normalized form.
	 */
	private static String requireRelativeKey(String key) {
		if (key != null) {
			Path keyPath = Paths.get(key).normalize();
			if (keyPath.isAbsolute() || keyPath.getRoot() != null
					|| keyPath.startsWith("..")) {
				throw new IllegalArgumentException("Invalid stream key: " + key);
			}
		}
		return key;
	}

	public String saveStream() {
		StreamDao loader = new StreamDao();
		StreamResponse response = new StreamResponse();
		try {
			// load the stream.
			System.out.println(xmlPayload);
			// The payload must hold a complete stream; the stream's own key, not streamKey, names
			// the cache entry and is echoed back as the item key.
			ArborStream stream = loader.loadStream(xmlPayload);

			// put it in cache
			cacheProvider.putStreamInCache(stream.getKey(), stream, 0);

			response.setStatus("SUCCESS");
			response.setItemKey(stream.getKey());
		} catch (Exception ex) {
			response.setStatus("ERROR");
			response.addMessage(new ArborMessage("error.saveStream", ex
					.getMessage()));
		}

		// turn the response into xml.
		XStream xStream = new XStream();
		xStream.alias("response", StreamResponse.class);

		// Serialization sits outside the try, so a response is produced for both outcomes; the
		// result string is success either way, and the caller must read the status inside the XML.
		xmlResponse = xStream.toXML(response);
		return "success";
	}

	public String parsePci() {
		ParsePciResponse response = new ParsePciResponse();

		// The vendor, class-code and config-space tables must already be in the config cache under
		// these names; a value of another type fails the cast and is reported as an ERROR
		// response.
		try {
			// get the dependencies from cache...
			PCIConfigSpace configSpace = (PCIConfigSpace) cacheProvider
					.getConfigFromCache("pciconfig");
			Map<String, PCIVendor> mapOfVendor = (Map<String, PCIVendor>) cacheProvider
					.getConfigFromCache("companyvendor");
			Map<String, PCIClass> mapOfClass = (Map<String, PCIClass>) cacheProvider
					.getConfigFromCache("classcode");

			// use the parsing code to parse the snippet
			SystemScanLoader loader = new SystemScanLoader();
			PCIDevice device = loader.loadDevice(xmlPayload, mapOfVendor,
					mapOfClass, configSpace);

			response.setPciDevice(device);
			response.setStatus("SUCCESS");
		} catch (Exception ex) {
			response.setStatus("ERROR");
			ex.printStackTrace();
			response.addMessage(new ArborMessage("error.parsePci", ex
					.getMessage()));
		}

		// This setup shapes the device XML. Omitted fields (lookup maps, logs, buffers, rule and
		// script sets) keep index structures and back references out of the output.
		// useAttributeFor turns scalar fields into attributes. Implicit collections list child
		// elements directly under their parent, with no wrapper element.
		XStream xStream = new XStream();
		xStream.alias("response", ParsePciResponse.class);
		xStream.omitField(PCIDevice.class, "capabilityMap");
		xStream.omitField(PCIDevice.class, "extendedCapabilityMap");
		xStream.omitField(PCIDevice.class, "addressMap");
		xStream.omitField(PCIDevice.class, "vendor");
		xStream.omitField(PCIDevice.class, "pciClass");
		xStream.useAttributeFor(PCIDevice.class, "id");
		xStream.useAttributeFor(PCIDevice.class, "bus");
		xStream.useAttributeFor(PCIDevice.class, "device");
		xStream.useAttributeFor(PCIDevice.class, "function");

		xStream.addImplicitCollection(PCIDevice.class, "capabilities");
		xStream.addImplicitCollection(PCIDevice.class, "extendedCapabilities");

		xStream.useAttributeFor(PCIVendorDevice.class, "id");
		xStream.useAttributeFor(PCIVendorDevice.class, "name");

		xStream.useAttributeFor(PCISubClassProgInterface.class, "subClassId");
		xStream.useAttributeFor(PCISubClassProgInterface.class, "progInterfaceId");
		xStream.useAttributeFor(PCISubClassProgInterface.class, "meaning");
		xStream.useAttributeFor(PCISubClassProgInterface.class, "abbreviation");

		xStream.useAttributeFor(ArborRegister.class, "name");
		xStream.useAttributeFor(ArborRegister.class, "id");
		xStream.useAttributeFor(ArborRegister.class, "abbreviation");
		xStream.useAttributeFor(ArborRegister.class, "id");
		xStream.useAttributeFor(ArborRegister.class, "start");
		xStream.useAttributeFor(ArborRegister.class, "stop");
		xStream.useAttributeFor(ArborRegister.class, "versions");
		xStream.useAttributeFor(ArborRegister.class, "isDynamic");
		xStream.useAttributeFor(ArborRegister.class, "type");
		xStream.useAttributeFor(ArborRegister.class, "group");

		xStream.omitField(ArborRegister.class, "spacerCount");
		xStream.omitField(ArborRegister.class, "isDynamicStart");
		xStream.omitField(ArborRegister.class, "isDynamicStop");

		xStream.useAttributeFor(DecodeDescriptor.class, "id");
		xStream.useAttributeFor(DecodeDescriptor.class, "name");
		xStream.useAttributeFor(DecodeDescriptor.class, "status");
		xStream.useAttributeFor(DecodeDescriptor.class, "type");
		xStream.useAttributeFor(DecodeDescriptor.class, "address");

		xStream.omitField(DecodeDescriptor.class, "checkRuleSet");
		xStream.omitField(DecodeDescriptor.class, "scriptSet");
		xStream.omitField(DecodeDescriptor.class, "glossary");
		xStream.omitField(DecodeDescriptor.class, "registerIdMap");

		xStream.addImplicitCollection(ArborAddress.class, "arborRegisters");
		xStream.addImplicitCollection(ArborAddress.class,
				"arborRegisterGroups");
		xStream.addImplicitCollection(ArborAddress.class, "arborVersions");
		xStream.omitField(ArborAddress.class, "arborCallouts");

		xStream.useAttributeFor(ArborAddress.class, "value");

		xStream.omitField(BaseDevice.class, "buffer");
		xStream.omitField(BaseDevice.class, "log");

		xStream.omitField(ArborRegisterGroup.class, "arborRegisters");
		xStream.omitField(ArborAddress.class, "arborRegisterMap");

		// These aliases give short element names in place of fully qualified class names for
		// capabilities, registers, field maps, groups, versions and register tests.
		xStream.alias("capability", CapabilityPointer.class);
		xStream.useAttributeFor(CapabilityPointer.class, "id");
		xStream.useAttributeFor(CapabilityPointer.class, "address");
		xStream.useAttributeFor(CapabilityPointer.class, "type");
		xStream.omitField(CapabilityPointer.class, "arborRegisterMap");

		xStream.omitField(ArborAddress.class, "arborRegisterGroupMap");
		xStream.omitField(PCIDevice.class, "log");

		xStream.omitField(PCIClass.class, "map");

		// these are part of register
		xStream.omitField(ArborRegister.class, "arborFieldMaps");

		// we need to rename these classes too.
		xStream.alias("register", ArborRegister.class);
		xStream.alias("fieldMap", ArborFieldMap.class);
		xStream.alias("registerGroup", ArborRegisterGroup.class);
		xStream.useAttributeFor(ArborRegisterGroup.class, "id");
		xStream.useAttributeFor(ArborRegisterGroup.class, "name");

		// we need definitions for the versions and tests
		xStream.alias("version", ArborVersion.class);
		xStream.useAttributeFor(ArborVersion.class, "value");
		xStream.useAttributeFor(ArborVersion.class, "name");
		xStream.addImplicitCollection(ArborVersion.class, "tests");

		xStream.alias("registerTest", ArborRegisterFieldTest.class);
		xStream.useAttributeFor(ArborTest.class, "testTypeEnum");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "registerStart");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "registerStop");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "fieldStart");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "fieldStop");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "testValue");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "notEqual");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "bitMask");
		xStream.useAttributeFor(ArborRegisterFieldTest.class, "capId");

		// An ERROR response carries no device, so the same mapping also serializes it.
		xmlResponse = xStream.toXML(response);

		return "success";
	}

	public String saveTab() {
		StreamDao loader = new StreamDao();
		StreamResponse response = new StreamResponse();
		try {
			ArborTab tab = loader.loadTab(xmlPayload);
			// streamKey must name a stream that is already cached; if it is absent, stream is null
			// and the add throws, which is reported as an ERROR response.
			ArborStream stream = (ArborStream) cacheProvider.getStreamFromCache(streamKey);
			stream.getTabs().add(tab);

			response.setStatus("SUCCESS");
			// The reply carries the tab's own key, which the client needs as tabKey when it saves
			// outputs.
			response.setItemKey(tab.getKey());
		} catch (Exception ex) {
			response.setStatus("ERROR");
			response.addMessage(new ArborMessage("error.saveTab", ex
					.getMessage()));
		}

		// turn the response into xml.
		XStream xStream = new XStream();
		xStream.alias("response", StreamResponse.class);

		xmlResponse = xStream.toXML(response);
		return "success";
	}

	public String saveOutput() {
		StreamDao loader = new StreamDao();
		StreamResponse response = new StreamResponse();

		try {
			ArborOutput output = loader.loadOutput(xmlPayload);
			ArborStream stream = (ArborStream) cacheProvider.getStreamFromCache(streamKey);
			// Both streamKey and tabKey must be set; the output is attached to the tab that the
			// cached stream finds under tabKey.
			ArborTab tab = stream.retrieveTab(tabKey);
			tab.addOutput(output);

			response.setStatus("SUCCESS");
			response.setItemKey(output.getKey());

		} catch (Exception ex) {
			response.setStatus("ERROR");
			response.addMessage(new ArborMessage("error.saveOutput", ex
					.getMessage()));
		}

		// turn the response into xml.
		XStream xStream = new XStream();
		xStream.alias("response", StreamResponse.class);

		xmlResponse = xStream.toXML(response);

		return "success";
	}

	public String writeStreamToFile() {
		StreamDao dao = new StreamDao();
		StreamResponse response = new StreamResponse();

		try {
			// The directory is docDir and systemPath joined by plain concatenation, so any
			// separator between them must come from the configured values.
			String path = configuration.getDocDir()
					+ configuration.getSystemPath();
			ArborStream stream = (ArborStream) cacheProvider.getStreamFromCache(streamKey);
			// The key here comes from the stream's loaded XML, not from the request; only the
			// exception matters, so the returned value is not used.
			requireRelativeKey(stream.getKey());
			// The DAO signals a failed write by returning null; turning that into an IOException
			// sends it to the ERROR branch.
			if (dao.writeStreamToFile(path, stream) == null) {
				throw new IOException("The stream could not be written to " + path);
			}

			response.setStatus("SUCCESS");
			response.setItemKey(stream.getKey());
		} catch (Exception ex) {
			response.setStatus("ERROR");
			response.addMessage(new ArborMessage("error.writeStreamToFile", ex
					.getMessage()));
		}

		// turn the response into xml.
		XStream xStream = new XStream();
		xStream.alias("response", StreamResponse.class);

		xmlResponse = xStream.toXML(response);
		return "success";
	}

	public String readStreamFromFile() {
		StreamDao dao = new StreamDao();
		StreamResponse response = new StreamResponse();

		try {
			// streamKey serves as the file name under the configured directory and must pass
			// requireRelativeKey first.
			String path = configuration.getDocDir()
					+ configuration.getSystemPath();

			// this is the file name.
			ArborStream stream = dao.readStreamFromFile(path,
					requireRelativeKey(streamKey));
			// The stream is cached under the key stored in the file, which may differ from
			// streamKey.
			cacheProvider.putStreamInCache(stream.getKey(), stream, 0);

			response.setStatus("SUCCESS");
			response.setItemKey(stream.getKey());
		} catch (Exception ex) {
			response.setStatus("ERROR");
			response.addMessage(new ArborMessage("error.readStreamFromFile",
					ex.getMessage()));
		}

		// turn the response into xml.
		XStream xStream = new XStream();
		xStream.alias("response", StreamResponse.class);

		xmlResponse = xStream.toXML(response);

		return "success";
	}

	public String viewStream() {
		StreamDao dao = new StreamDao();
		StreamResponse response = new StreamResponse();

		try {
			// Looks in the cache first and reads from disk only when nothing is cached. In both
			// cases the stream is put back into the cache and is left in the stream field for the
			// view.
			stream = (ArborStream) cacheProvider.getStreamFromCache(streamKey);
			if (stream == null) {
				String path = configuration.getDocDir()
						+ configuration.getSystemPath();

				stream = dao.readStreamFromFile(path,
						requireRelativeKey(streamKey));
			}
			cacheProvider.putStreamInCache(stream.getKey(), stream, 0);

			response.setStatus("SUCCESS");
			response.setItemKey(stream.getKey());
		} catch (Exception ex) {
			response.setStatus("ERROR");
			response.addMessage(new ArborMessage("error.readStreamFromFile",
					ex.getMessage()));
		}

		// turn the response into xml.
		XStream xStream = new XStream();
		xStream.alias("response", StreamResponse.class);

		xmlResponse = xStream.toXML(response);

		// Unlike the other actions, this one returns error on failure, so a different view result
		// can be chosen.
		if (response.getStatus().equalsIgnoreCase("SUCCESS"))
			return "success";
		else
			return "error";
	}
}
