/*
 * Decodes one PCI function's 4096-byte configuration space into readable values. Bytes arrive as
 * hex strings through setByte into the inherited buffer. Most other methods read back through
 * getRegisters, which assembles little-endian bytes from an offset, and getField, which cuts out a
 * bit range. buildCapabilityPointers and buildExtendedCapabilityPointers walk the linked
 * capability lists and fill the capability lists and id-keyed maps that most getters consult, so
 * they must run after the bytes are loaded. The BAR and bridge-window methods also need
 * headerDescriptor set first, because they take register positions from its register list.
 */
package com.rentalor.arbor.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Jackson skips these property names, so computed getters such as getBARDataList, getAddressInfo
 * or getRawDataChunks do not run, and their results are not written, when the device is
 * serialized.
 */
@JsonIgnoreProperties({"addressData", "addressInfo", "bardataList", "barinfo", "barRegisters", "barSizingData", "bus",
		"buffer", "bytesToShow", "capabilities", "device", "errorInfo", "extendedCapabilities", "function",
		"headerDescriptor", "interruptInfo", "rawDataChunks", "safeId", "timestamp", "vfBarSizingData", "vfBARDataList",
		"vfBarRegisters", "vfBARInfo" })
public class PCIDevice extends BaseDevice implements Serializable {

	// Per-instance logger; it only receives debug messages for out-of-buffer reads and for
	// exceptions thrown during capability walks.
	private Log log = LogFactory.getLog(getClass());

	// Indexed by bits 4..7 of the register at capability offset +2 in getDeviceType; the 11
	// entries cover field values 0..10, and entries 2 and 3 are empty strings.
	protected static String deviceTypes[] = { "PCIe Endpoint", "Leg. PCIe Endpoint", "", "", "Root Port",
			"Switch Upstream Port", "Switch Downstream Port", "PCIe to PCI/PCI-X Bridge", "PCI/PCI-X to PCIe Bridge",
			"RC Integrated Endpoint", "RC Event Collector" };

	// Bus, device and function are combined into id and are also the base of the routing
	// arithmetic in getAssociatedVirtualFunctions.
	protected Integer bus;
	protected Integer device;
	protected Integer function;
	protected String id;
	protected PCIVendor vendor;
	protected PCIVendorDevice vendorDevice;
	protected PCIClass pciClass;
	protected PCISubClassProgInterface pciSubClassProgInterface;
	// Created lazily by getBarSizingData with 6 slots for header type "0" or 2 otherwise; the
	// length is fixed at that first call.
	protected BARSizingData[] barSizingData = null;
	protected BARSizingData[] vfBarSizingData = null;
	// Must be set before getBarRegisters, getBARDataList or getAddressData run, because those take
	// BAR and bridge-window registers from fixed positions (10..26) of its register list.
	protected DecodeDescriptor headerDescriptor;
	// Holds only standard-list entries that found a descriptor, in chain order until sorted at the
	// end of buildCapabilityPointers.
	protected List<CapabilityPointer> capabilities = new ArrayList<CapabilityPointer>();
	// Keyed by descriptor id, not by the raw capability byte; when an id repeats in the chain, the
	// first entry found is kept.
	protected Map<String, CapabilityPointer> capabilityMap = new HashMap<String, CapabilityPointer>();
	protected List<CapabilityPointer> extendedCapabilities = new ArrayList<CapabilityPointer>();
	protected Map<String, CapabilityPointer> extendedCapabilityMap = new HashMap<String, CapabilityPointer>();
	// Shared by both capability walks and keyed by the decimal string of the config-space offset,
	// for example "64" for an entry at 0x40.
	protected Map<String, CapabilityPointer> addressMap = new HashMap<String, CapabilityPointer>();

	protected boolean hasDiff = false;
	protected String parentId = null;

	// Both arrays get 4096 slots, one per config-space byte. Buffer slots stay null until setByte
	// fills them, and reading an unset slot through an unboxing getter throws
	// NullPointerException.
	public PCIDevice(Integer bus, Integer device, Integer function) {
		this.bus = bus;
		this.device = device;
		this.function = function;

		// Produces ids such as "0:31:3"; getSafeId and getAssociatedVirtualFunctions use the same
		// colon format.
		id = bus + ":" + device + ":" + function;

		buffer = new Short[4096];
		bytesToShow = new boolean[4096];
	}

	@Override
	public void setByte(Integer offset, String value) {
		// The value is parsed as base 16, so "FF" stores 255. A non-hex string throws
		// NumberFormatException, and an offset outside 0..4095 throws
		// ArrayIndexOutOfBoundsException.
		buffer[offset] = Short.parseShort(value, 16);
		bytesToShow[offset] = true;
	}

	@Override
	public Short[] getBuffer() {
		return buffer;
	}

	public Integer getBus() {
		return bus;
	}

	public Integer getDevice() {
		return device;
	}

	public Integer getFunction() {
		return function;
	}

	public String getVendorId() {
		// Bytes 0 and 1 are little-endian: buffer[0]=0x34 and buffer[1]=0x12 give 0x1234, which is
		// returned as "1234" after left-padding to four digits.
		Integer vendorId = (buffer[0] + buffer[1] * 256);
		return StringUtils.getRight("0000" + Integer.toHexString(vendorId).toUpperCase(), 4);
	}

	public String getDeviceId() {
		Integer deviceId = (buffer[2] + buffer[3] * 256);
		return StringUtils.getRight("0000" + Integer.toHexString(deviceId).toUpperCase(), 4);
	}

	public String getClassCode() {
		// Byte 11 holds the class code, byte 10 the subclass and byte 9 the programming interface;
		// the value 5 comes back as "05".
		return StringUtils.getRight("00" + Integer.toHexString(buffer[11]).toUpperCase(), 2);
	}

	public String getSubClassCode() {
		return StringUtils.getRight("00" + Integer.toHexString(buffer[10]).toUpperCase(), 2);
	}

	public String getProgrammingInterface() {
		return StringUtils.getRight("00" + Integer.toHexString(buffer[9]).toUpperCase(), 2);
	}

	public String getHeaderType() {
		// Only bits 0..5 of byte 14 are kept, so bit 7 does not affect the result, and any nonzero
		// layout value (1 or 2) is reported as "1".
		Integer value = buffer[14] & 0x3f;

		if (value == 0) {
			return "0";
		} else
			return "1";
	}

	public Short getPrimaryBusNumber() {
		// Bytes 24, 25 and 26 are read only for header type "1"; for other headers these getters
		// return null.
		if ("1".equals(getHeaderType())) {
			return buffer[24];
		}

		return null;
	}

	public Short getSecondaryBusNumber() {
		if ("1".equals(getHeaderType())) {
			return buffer[25];
		}

		return null;
	}

	public Short getSubordinateBusNumber() {
		if ("1".equals(getHeaderType())) {
			return buffer[26];
		}

		return null;
	}

	public String getDeviceType() {
		Long field;

		// Reads the 16-bit register at capability offset +2 and takes bits 4..7; for example
		// 0x0042 gives 4, which maps to "Root Port".
		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			field = getField(getRegisters(2, 3, cp.getAddress()), 4, 7);

			if (field == null) {
				return null;
			}

			return deviceTypes[field.intValue()];
		}

		return null;
	}

	@Override
	public String toString() {
		// A device whose header type is "1" prints as "1:2:0 -> 3", using its secondary bus byte;
		// other devices print only their id.
		return getId() + ((getSecondaryBusNumber() != null) ? (" -> " + getSecondaryBusNumber()) : "");
	}

	public Integer getCapabilityOffset(String capId) {
		if (capabilityMap.containsKey(capId)) {
			CapabilityPointer cp = capabilityMap.get(capId);
			return cp.getAddress();
		}

		return null;
	}

	public CapabilityPointer getCapability(String capId) {
		return capabilityMap.get(capId);
	}

	public CapabilityPointer getExtendedCapability(String capId) {
		return extendedCapabilityMap.get(capId);
	}

	// Same bit range as getDeviceType, returned as the number instead of the table name.
	public Integer getDeviceTypeValue() {
		Long field;

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			field = getField(getRegisters(2, 3, cp.getAddress()), 4, 7);

			if (field == null) {
				return null;
			}

			return field.intValue();
		}

		return null;
	}

	public Integer getSlotImplemented() {
		Long field;

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			// Bit 8 of the register at capability offset +2.
			field = getField(getRegisters(2, 3, cp.getAddress()), 8, 8);

			if (field == null) {
				return null;
			}

			return field.intValue();
		}

		return null;
	}

	public Integer getPCIVersion() {
		Long field;

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			// Bits 0..3 of the register at capability offset +2.
			field = getField(getRegisters(2, 3, cp.getAddress()), 0, 3);

			if (field == null) {
				return null;
			}

			return field.intValue();
		}

		return null;
	}

	public List<String> getRawDataChunks() {
		List<String> chunks = new ArrayList<String>();

		// Steps of 4 from 0 to 4092 give 1024 chunks covering all 4096 bytes. Each chunk is the
		// little-endian value, so bytes 0x34,0x12,0x00,0x00 appear as "00001234".
		for (int i = 0; i < 4093; i += 4) {
			chunks.add(StringUtils.getRight("00000000" + Long.toHexString(getRegisters(i, i + 3, 0)), 8));
		}

		return chunks;
	}

	/*
	 * Assembles the bytes start..stop, counted from "offset" (for example the
	 * address of a capability), into a little-endian value.
	 */
	public Long getRegisters(int start, int stop, int offset) {

		// Only spans of 1 to 7 bytes are accepted; an empty or reversed span, or one of 8 or more
		// bytes, returns null.
		if ((stop - start + 1) < 1) {
			return null;
		}
		if ((stop - start + 1) > 7) {
			return null;
		}

		Short[] registerBytes;
		Long register;

		registerBytes = new Short[stop - start + 1];

		for (int i = start; i <= stop; i++) {
			// A span crossing the end of the 4096-byte buffer returns null instead of throwing;
			// getField passes that null on to its callers.
			if ((i + offset) >= buffer.length) {
				log.debug("Request for value outside of buffer: " + (i + offset) + " BDF=" + getId());
				return null;
			}
			registerBytes[i - start] = buffer[i + offset];
		}

		register = 0L;

		try {
			for (int i = 0; i < registerBytes.length; i++) {
				// With at most 7 bytes, the rotation is at most 48 bits and never wraps, so it
				// acts as a left shift: bytes [0x34, 0x12] give 0x34 + 0x1200 = 0x1234. An unset
				// (null) byte throws here; the catch prints it and the partial sum is returned.
				register += Long.rotateLeft(registerBytes[i], (i * 8));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return register;
	}

	public Long getRegisterAndField(Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop,
			Integer offset) {
		// Returns null when the register read fails, so callers can test one result instead of
		// two.
		Long register = getRegisters(registerStart, registerStop, offset);

		if (register == null)
			return null;

		return getField(register, fieldStart, fieldStop);
	}

	public String getRegisterHex(Integer start, Integer stop, Integer offset) {
		Long register = getRegisters(start, stop, offset);
		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		// The width argument is two hex digits per byte, so a 4-byte span asks for 8 digits.
		String hex = arborTool.getHex(register, "00000000", (stop - start + 1) * 2);
		return arborTool.formatRegisterHex(hex);
	}

	public String getRegisterHexType2(Integer start, Integer stop, Integer offset, Long mask) {
		Long register = getRegisters(start, stop, offset);
		if (mask != null) {
			register = register & mask;
		}
		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		String hex = arborTool.getHex(register, "00000000", (stop - start + 1) * 2);
		return arborTool.formatRegisterHexType2(hex);
	}

	public String getRegisterHexType2(Integer start, Integer stop, Integer offset) {
		return getRegisterHexType2(start, stop, offset, null);
	}

	// A reversed range or a null register gives null.
	protected Long getField(Long register, int start, int stop) {
		if (stop - start < 0)
			return null;

		if (register == null)
			return null;

		// Builds a mask of (stop-start+1) ones and moves it to start. For bits 4..7 of 0x0042, the
		// mask is 0xF rotated to 0xF0, 0x42 & 0xF0 = 0x40, and rotating right by 4 gives 4.
		Double dMask = Math.pow(2, (stop - start + 1));
		Long mask = dMask.longValue() - 1;
		mask = Long.rotateLeft(mask, start);

		Long field = register & mask;
		field = Long.rotateRight(field, start);

		return field;
	}

	public void buildCapabilityPointers(PCIConfigSpace config) {
		Short id;

		// Check to see if the linked list is there
		Short capabilityPointer = buffer[52];

		if (capabilityPointer > 0) {

			try {
				Short nextPointer;
				// Walk the chain of linked capabilities
				id = buffer[capabilityPointer];

				CapabilityPointer pointer;
				DecodeDescriptor descriptor;

				if (id > 0) {
					pointer = new CapabilityPointer((int) id, "capability", (int) capabilityPointer);
					DecodeDescriptor firstDescriptor = getCapabilityDescriptor(config, id);
					pointer.setDescriptor(firstDescriptor);

					// When the first ID has no descriptor, that entry is skipped and the walk goes on
					// to the next entry in the chain.
					if (firstDescriptor != null) {
						capabilities.add(pointer);
						addressMap.put("" + pointer.getAddress(), pointer);
						capabilityMap.put(pointer.getDescriptor().getId(), pointer);
					}
					// Read even when the first entry had no descriptor, so the walk can reach
					// later entries.
					nextPointer = buffer[capabilityPointer + 1];

					// This loop records visited offsets and ends when a next pointer links back to
					// one of them, when it reads a zero next pointer or a zero ID, or when an index
					// out of range throws into the catch below.
					Set<Short> visitedPointers = new HashSet<Short>();
					visitedPointers.add(capabilityPointer);
					while (nextPointer != 0 && id > 0 && visitedPointers.add(nextPointer)) {

						capabilityPointer = nextPointer;
						id = buffer[capabilityPointer];

						nextPointer = buffer[capabilityPointer + 1];

						pointer = new CapabilityPointer((int) id, "capability", (int) capabilityPointer);
						descriptor = getCapabilityDescriptor(config, id);
						pointer.setDescriptor(descriptor);

						if (descriptor != null) {
							capabilities.add(pointer);
							addressMap.put("" + pointer.getAddress(), pointer);

							// Every entry with a descriptor goes into the list and addressMap, but
							// the map keeps only the first entry per descriptor id.
							if (!capabilityMap.containsKey(pointer.getDescriptor().getId())) {
								capabilityMap.put(pointer.getDescriptor().getId(), pointer);
							}
						}
					}
				}

				// Runs only when the walk finishes inside the try; after an exception the entries
				// found so far stay in chain order.
				Collections.sort(this.capabilities);
			} catch (Exception ex) {
				// An index past the buffer or an unset byte lands here; entries already recorded
				// are kept.
				log.debug(ex.getMessage());
			}
		}
	}

	private DecodeDescriptor getCapabilityDescriptor(PCIConfigSpace config, Short id) {
		// Formats the id as two uppercase hex digits, e.g. 5 becomes "05" and 16 becomes "10", for
		// the descriptor lookup.
		return config.getPCICapability(StringUtils.getRight("0" + Integer.toHexString(id).toUpperCase(), 2));
	}

	private DecodeDescriptor getECapabilityDescriptor(PCIConfigSpace config, Integer id) {
		// Formats the id as four uppercase hex digits, e.g. 16 becomes "0010".
		return config.getPCIExtendedCapability(StringUtils.getRight("000" + Integer.toHexString(id).toUpperCase(), 4));
	}

	public void buildExtendedCapabilityPointers(PCIConfigSpace config) {
		Integer capabilityPointer;
		Integer id;

		// The extended capability list starts at 0x100
		capabilityPointer = 0x100;

		try {
			Set<Integer> ecapPointerValues = new HashSet<Integer>();

			// The id is the low 16 bits of the 32-bit header at the current offset.
			id = (int) buffer[capabilityPointer] + (int) buffer[capabilityPointer + 1] * 256;
			// the first 4 bytes of extended capability header
			long ecapHdr = (int) buffer[capabilityPointer] + (int) buffer[capabilityPointer + 1] * 256
					+ (int) buffer[capabilityPointer + 2] * 65536
					+ (int) buffer[capabilityPointer + 3] * 16777216;

			// An all-zero header, or one whose id reads 0xFFFF while every bit other than bits
			// 16..19 is zero, means there is no extended list, and nothing is recorded.
			if (ecapHdr == -1L || ecapHdr == 0L || (ecapHdr & ~0xF0000L) == 0xFFFFL) {
				return;
			}

			Integer nextPointer;

			CapabilityPointer pointer;
			DecodeDescriptor descriptor;

			pointer = new CapabilityPointer(id, "ecapability", capabilityPointer);
			pointer.setDescriptor(getECapabilityDescriptor(config, id));

			extendedCapabilities.add(pointer);
			addressMap.put("" + pointer.getAddress(), pointer);
			// An ID with no descriptor is kept in the list but not in the map, and the walk goes on.
			if (pointer.getDescriptor() != null) {
				extendedCapabilityMap.put(pointer.getDescriptor().getId(), pointer);
			}
			// the next pointer sits in bits 20..31 of the header
			int extendedCapabilityPointerNext = (int) (((buffer[capabilityPointer + 2] & 0x000000F0)
					+ buffer[capabilityPointer + 3] * 256) >> 4);
			// For example, bytes +2 = 0x81 and +3 = 0x14 give ((0x80) + 0x1400) >> 4 = 0x148, the
			// offset of the next header.
			nextPointer = extendedCapabilityPointerNext;

			// Offsets already followed are kept in the set so that a chain looping back stops; a
			// zero next offset also ends the walk.
			while (nextPointer != 0 && !ecapPointerValues.contains(nextPointer)) {
				ecapPointerValues.add(nextPointer);

				capabilityPointer = nextPointer;
				id = (int) buffer[capabilityPointer] + (int) buffer[capabilityPointer + 1] * 256;
				extendedCapabilityPointerNext = (int) (((buffer[capabilityPointer + 2] & 0x000000F0)
						+ buffer[capabilityPointer + 3] * 256) >> 4);
				nextPointer = extendedCapabilityPointerNext;

				pointer = new CapabilityPointer(id, "ecapability", capabilityPointer);
				descriptor = getECapabilityDescriptor(config, id);
				pointer.setDescriptor(descriptor);

				extendedCapabilities.add(pointer);
				addressMap.put("" + pointer.getAddress(), pointer);

				// As in the standard walk, the first entry per descriptor id wins the map slot.
				if (descriptor != null && !extendedCapabilityMap.containsKey(pointer.getDescriptor().getId())) {
					extendedCapabilityMap.put(pointer.getDescriptor().getId(), pointer);
				}
			}

		} catch (Exception ex) {
			log.debug(ex.getMessage());
		}

		// Outside the try, so the list is sorted even when the walk stopped on an exception.
		Collections.sort(this.extendedCapabilities);
	}

	public DecodeDescriptor getHeaderDescriptor() {
		return headerDescriptor;
	}

	public void setHeaderDescriptor(DecodeDescriptor headerDescriptor) {
		this.headerDescriptor = headerDescriptor;
	}

	public List<CapabilityPointer> getCapabilities() {
		return capabilities;
	}

	public List<CapabilityPointer> getExtendedCapabilities() {
		return extendedCapabilities;
	}

	public PCIVendor getVendor() {
		return vendor;
	}

	public void setVendor(PCIVendor vendor) {
		this.vendor = vendor;
	}

	public PCIVendorDevice getVendorDevice() {
		return vendorDevice;
	}

	public void setVendorDevice(PCIVendorDevice vendorDevice) {
		this.vendorDevice = vendorDevice;
	}

	public PCIClass getPciClass() {
		return pciClass;
	}

	public void setPciClass(PCIClass pciClass) {
		this.pciClass = pciClass;
	}

	public PCISubClassProgInterface getPciSubClassProgInterface() {
		return pciSubClassProgInterface;
	}

	public void setPciSubClassProgInterface(PCISubClassProgInterface pciSubClassProgInterface) {
		this.pciSubClassProgInterface = pciSubClassProgInterface;
	}

	public String getId() {
		return id;
	}

	public void setParentId(String id) {
		this.parentId = id;
	}

	public String getParentId() {
		return this.parentId;
	}

	public PayloadInfo getPayloadInfo() {
		Long maxPayloadSizeSupported;
		Long maxPayloadSizeEnabled;
		Long maxReadRequestSize;

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			// Reads raw encoded fields, unconverted: bits 0..2 of the dword at +4, and bits 5..7
			// and 12..14 of the word at +8. A field whose bytes lie past the buffer end comes back
			// null.
			maxPayloadSizeSupported = getField(getRegisters(4, 7, cp.getAddress()), 0, 2);
			maxPayloadSizeEnabled = getField(getRegisters(8, 9, cp.getAddress()), 5, 7);
			maxReadRequestSize = getField(getRegisters(8, 9, cp.getAddress()), 12, 14);

			return new PayloadInfo(maxPayloadSizeSupported, maxPayloadSizeEnabled, maxReadRequestSize);
		}

		return null;
	}

	public LinkInfo getLinkInfo() {
		Long maxWidthCapable;
		Long negotiatedLinkWidth;
		Long maxLinkSpeed;
		Long currentLinkSpeed;

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			// Widths are bits 4..9 and speeds bits 0..3; the first pair comes from the dword at
			// +12 and the second from the word at +18.
			maxWidthCapable = getField(getRegisters(12, 15, cp.getAddress()), 4, 9);
			negotiatedLinkWidth = getField(getRegisters(18, 19, cp.getAddress()), 4, 9);
			maxLinkSpeed = getField(getRegisters(12, 15, cp.getAddress()), 0, 3);
			currentLinkSpeed = getField(getRegisters(18, 19, cp.getAddress()), 0, 3);

			return new LinkInfo(maxWidthCapable, negotiatedLinkWidth, maxLinkSpeed, currentLinkSpeed);
		}

		return null;
	}

	public PowerInfo getPowerInfo() {
		Long d1Supported = null;
		Long d2Supported = null;
		Long currentDState = null;
		Long aSPMSupport = null;
		Long aSPMEnabled = null;
		Long l0sExitLatency = null;
		Long l1ExitLatency = null;

		// Either capability is enough for a result; fields belonging to an absent capability stay
		// null.
		if (capabilityMap.containsKey("01")) {
			CapabilityPointer cp = capabilityMap.get("01");

			d1Supported = getField(getRegisters(2, 3, cp.getAddress()), 9, 9);
			d2Supported = getField(getRegisters(2, 3, cp.getAddress()), 10, 10);
			currentDState = getField(getRegisters(4, 5, cp.getAddress()), 0, 1);
		}

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			aSPMSupport = getField(getRegisters(12, 15, cp.getAddress()), 10, 11);
			aSPMEnabled = getField(getRegisters(16, 17, cp.getAddress()), 0, 1);
			l0sExitLatency = getField(getRegisters(12, 15, cp.getAddress()), 12, 14);
			l1ExitLatency = getField(getRegisters(12, 15, cp.getAddress()), 15, 17);
		}

		// Returns null only when neither capability was found.
		if (capabilityMap.containsKey("10") || capabilityMap.containsKey("01")) {
			return new PowerInfo(d1Supported, d2Supported, currentDState, aSPMSupport, aSPMEnabled, l0sExitLatency,
					l1ExitLatency);
		}

		return null;
	}

	public InterruptInfo getInterruptInfo() {
		InterruptInfo info = new InterruptInfo();

		try {

			// Byte 61 gives the interrupt pin, byte 60 the line, and bit 10 of the command word at
			// bytes 4..5 the disable flag.
			info.setIntPin(getField(getRegisters(61, 61, 0), 0, 7));
			info.setIntDisable(getField(getRegisters(4, 5, 0), 10, 10));
			info.setIntLine(getField(getRegisters(60, 60, 0), 0, 7));

			ArborBaseTool baseTool = new ArborBaseTool(new VelocityContext());

			// Get the MSI-related data if the MSI register is available.
			if (capabilityMap.containsKey("05")) {
				CapabilityPointer cp = capabilityMap.get("05");

				info.setMsiEnable(getField(getRegisters(2, 3, cp.getAddress()), 0, 0));
				// Bit 7 selects the layout: when it is clear, the address is the dword at +4 and
				// the data word is at +8; when it is set, the data word moves to +12.
				Long flag64bit = getField(getRegisters(2, 3, cp.getAddress()), 7, 7);

				if (flag64bit == 0 /* 32-bit */) {
					info.setMsiAddress(
							baseTool.formatRegisterHexType2(
									baseTool.getHex(
											getField(getRegisters(4, 7, cp.getAddress()), 0,
													31), "0000000000000000", 8)));
					info.setMsiData(baseTool.getHex(
							getField(getRegisters(8, 9, cp.getAddress()), 0, 15), "0000", 4));
				} else {
					// The upper dword at +8 is formatted before the lower dword at +4, so the two
					// 8-digit strings join into one 16-digit address.
					info.setMsiAddress(baseTool
							.formatRegisterHexType2(baseTool
									.getHex(
											getField(getRegisters(8, 11, cp.getAddress()), 0, 31),
											"0000000000000000", 8)
							+ baseTool.getHex(
									getField(getRegisters(4, 7, cp.getAddress()), 0, 31), "0000000000000000", 8)));
					info.setMsiData(baseTool.getHex(
							getField(getRegisters(12, 13, cp.getAddress()), 0, 15), "0000", 4));
				}

				// Bits 4..6 and 1..3 of the control word are raw encoded counts.
				info.setMsiEnabledCount(getField(getRegisters(2, 3, cp.getAddress()), 4, 6));
				info.setMsiRequestedCount(getField(getRegisters(2, 3, cp.getAddress()), 1, 3));
			}

			// get the MSIX data.
			if (capabilityMap.containsKey("11")) {
				CapabilityPointer cp = capabilityMap.get("11");

				info.setMsixEnable(getField(getRegisters(2, 3, cp.getAddress()), 15, 15));
				// The size field holds N-1, so a field value of 7 is reported as 8 entries.
				info.setMsixTableSize(getField(getRegisters(2, 3, cp.getAddress()), 0, 10) + 1); // Table
																									// Size
																									// +
																									// 1
			}
		} catch (Exception ex) {
			// Any exception ends the filling early; the partly filled info is still returned.
			ex.printStackTrace();
		}

		return info;
	}

	public ErrorControlInfo getErrorControlInfo() {
		Long serrReporting;
		Long parityErrorReporting;
		Long correctableErrorReporting = null;
		Long nonFatalErrorReporting = null;
		Long fatalErrorReporting = null;

		// Bits 8 and 6 of the command word at bytes 4..5 are always read; the bits 0..2 of the
		// word at capability offset +8 are read only when that capability exists.
		serrReporting = getField(getRegisters(4, 5, 0), 8, 8);
		parityErrorReporting = getField(getRegisters(4, 5, 0), 6, 6);

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");

			correctableErrorReporting = getField(getRegisters(8, 9, cp.getAddress()), 0, 0);
			nonFatalErrorReporting = getField(getRegisters(8, 9, cp.getAddress()), 1, 1);
			fatalErrorReporting = getField(getRegisters(8, 9, cp.getAddress()), 2, 2);
		}

		return new ErrorControlInfo(serrReporting, parityErrorReporting, correctableErrorReporting,
				nonFatalErrorReporting, fatalErrorReporting);
	}

	public ErrorInfo getErrorInfo() {
		ErrorInfo esi = new ErrorInfo();

		// Bits 11..15 of the status word at bytes 6..7.
		esi.setStatusBits(getField(getRegisters(6, 7, 0), 11, 15));

		if (capabilityMap.containsKey("10")) {
			CapabilityPointer cp = capabilityMap.get("10");
			esi.setPcieBits(getField(getRegisters(10, 11, cp.getAddress()), 0, 3));
		}

		return esi;
	}

	public List<BARData> getBARDataList() {
		List<BARData> barDataList = new ArrayList<BARData>();
		// Registers, groupings and sizing slots are parallel lists indexed by BAR number, so all
		// three must have the same length.
		List<ArborRegister> barRegisters = getBarRegisters();
		List<Integer> barGroupings = getBarGrouping(barRegisters);

		for (int i = 0; i < barRegisters.size(); i++) {
			BARData barData = new BARData();
			barDataList.add(barData);

			barData.setId(i);

			ArborRegister register = barRegisters.get(i);

			barData.setGrouping(barGroupings.get(i));
			// The slot is null unless something stored a value through getBarSizingData's list
			// beforehand.
			barData.setBarSizingData(getBarSizingData().get(i));
			barData.setArborRegister(register);
			barData.setTypeValue(getRegisterAndField(register.getStart(), register.getStop(), 0, 0, 0));
			barData.setPrefetchableValue(getRegisterAndField(register.getStart(), register.getStop(), 3, 3, 0));
			// Both enables come from the command word (bit 0 for I/O, bit 1 for memory) and are
			// the same for every BAR.
			barData.setIoSpaceEnable(getRegisterAndField(4, 5, 0, 0, 0));
			barData.setMemSpaceEnable(getRegisterAndField(4, 5, 1, 1, 0));

			// See if this is a 64-bit bar
			if (i > 0 && barGroupings.get(i).intValue() == -1) {
				int previousBar = i - 1;
				BARData prevBarData = barDataList.get(previousBar);
				prevBarData.setSecondBar(barData);
			}
		}

		// Calculate the base address of the bar
		for (BARData bar : barDataList) {
			BARData bar2 = bar.getSecondBar();

			if (bar.getGrouping().intValue() == -1) {
				// skip to the next one - this is the upper bar of a 64-bit pair
				continue;
			} else if (bar2 == null) {
				// we have a 32 bit bar
				if (bar.getTypeValue() == 1) {
					// IO space
					bar.setLowerAddressValue((getRegisters(bar.getArborRegister().getStart(),
							bar.getArborRegister().getStop(), 0) & 0xfffffffcL));
				} else {
					// memory space
					bar.setLowerAddressValue((getRegisters(bar.getArborRegister().getStart(),
							bar.getArborRegister().getStop(), 0) & 0xfffffff0L));
				}
			} else {
				// For a 64-bit pair, the lower dword is masked like a memory BAR and the upper
				// dword is taken whole from the next register.
				bar.setLowerAddressValue(
						(getRegisters(bar.getArborRegister().getStart(), bar.getArborRegister().getStop(), 0)
								& 0xfffffff0L));
				bar.setUpperAddressValue(
						getRegisters(bar2.getArborRegister().getStart(), bar2.getArborRegister().getStop(), 0));
			}
		}

		return barDataList;
	}

	// get VF BARDataList
	public List<BARData> getVfBARDataList() {
		List<BARData> vfBarDataList = new ArrayList<BARData>();
		List<ArborRegister> vfBarRegisters = getVfBarRegisters();

		// Everything here is read relative to the extended capability mapped as "0010"; without it
		// the list is empty.
		CapabilityPointer sriov = getExtendedCapability("0010");
		if (sriov == null) {
			return vfBarDataList;// an empty list
		}

		List<Integer> vfBarGroupings = getVfBarGrouping(vfBarRegisters);
		for (int i = 0; i < vfBarRegisters.size(); i++) {
			BARData vfBarData = new BARData();
			vfBarDataList.add(vfBarData);

			vfBarData.setId(i);

			ArborRegister register = vfBarRegisters.get(i);

			vfBarData.setGrouping(vfBarGroupings.get(i));
			// Same parallel-list rule as getBARDataList, with the 6 VF sizing slots.
			vfBarData.setBarSizingData(getVfBarSizingData().get(i));
			vfBarData.setArborRegister(register);
			vfBarData.setTypeValue(
					getRegisterAndField(register.getStart(), register.getStop(), 0, 0, sriov.getAddress()));
			vfBarData.setPrefetchableValue(
					getRegisterAndField(register.getStart(), register.getStop(), 3, 3, sriov.getAddress()));
			// VFs have no I/O space. VF memory enable is bit 3 of the SR-IOV control register at +8.
			vfBarData.setIoSpaceEnable(0L);
			vfBarData.setMemSpaceEnable(getRegisterAndField(8, 9, 3, 3, sriov.getAddress()));

			// See if this is a 64-bit bar
			if (i > 0 && vfBarGroupings.get(i).intValue() == -1) {
				int previousBar = i - 1;
				BARData prevBarData = vfBarDataList.get(previousBar);
				prevBarData.setSecondBar(vfBarData);
			}
		}

		// Calculate the base address of the bar
		for (BARData bar : vfBarDataList) {
			BARData bar2 = bar.getSecondBar();

			if (bar.getGrouping().intValue() == -1) {
				// skip to the next one - this is the upper bar of a 64-bit pair
				continue;
			} else if (bar2 == null) {
				// we have a 32 bit bar
				if (bar.getTypeValue() == 1) {
					// IO space
					bar.setLowerAddressValue((getRegisters(bar.getArborRegister().getStart(),
							bar.getArborRegister().getStop(), sriov.getAddress()) & 0xfffffffcL));
				} else {
					// memory space
					bar.setLowerAddressValue((getRegisters(bar.getArborRegister().getStart(),
							bar.getArborRegister().getStop(), sriov.getAddress()) & 0xfffffff0L));
				}
			} else {
				bar.setLowerAddressValue(
						(getRegisters(bar.getArborRegister().getStart(), bar.getArborRegister().getStop(),
								sriov.getAddress()) & 0xfffffff0L));
				bar.setUpperAddressValue(
						getRegisters(bar2.getArborRegister().getStart(), bar2.getArborRegister().getStop(),
								sriov.getAddress()));
			}
		}

		return vfBarDataList;
	}

	public BARInfo getBARInfo() {
		BARInfo info = new BARInfo();
		// Adds each BAR in index order, the upper halves of 64-bit pairs included.
		List<BARData> listOfBARData = getBARDataList();

		for (BARData barData : listOfBARData) {
			info.addBar(barData);
		}

		return info;
	}

	public VfBARInfo getVfBARInfo() {
		VfBARInfo info = new VfBARInfo();
		List<BARData> listOfVfBARData = getVfBARDataList();

		for (BARData barData : listOfVfBARData) {
			info.addBar(barData);
		}
		return info;
	}

	public AddressData getAddressData() {
		// Bridge windows are decoded only for header type "1"; other devices get null.
		if ("1".equals(getHeaderType())) {
			AddressData addressData = new AddressData();

			populateAddressData(addressData);

			return addressData;
		}

		return null;
	}

	private void populateAddressData(AddressData addressData) {
		ArborRegister baseReg;
		ArborRegister baseRegUpper;
		ArborRegister limitReg;
		ArborRegister limitRegUpper;
		Long size;

		Long baseLowerVal;
		Long baseUpperVal;
		Long limitLowerVal;
		Long limitUpperVal;

		// Positions 21..24 of the header register list are taken as the prefetchable base, limit
		// and their upper dwords.
		baseReg = headerDescriptor.getArborRegisters().get(21);
		baseRegUpper = headerDescriptor.getArborRegisters().get(23);

		limitReg = headerDescriptor.getArborRegisters().get(22);
		limitRegUpper = headerDescriptor.getArborRegisters().get(24);

		// Bits 4..15 moved up 20 bits give 1 MB granularity: a field of 0x001 gives base 0x100000.
		// Adding 0xFFFFF to the limit makes it inclusive, so a limit field of 0x002 gives
		// 0x2FFFFF.
		baseLowerVal = Long.rotateLeft(
				getRegisterAndField(baseReg.getStart(), baseReg.getStop(), 4, 15, 0), 20);
		baseUpperVal = getRegisterAndField(baseRegUpper.getStart(), baseRegUpper.getStop(), 0, 31, 0);

		limitLowerVal = Long.rotateLeft(
				getRegisterAndField(limitReg.getStart(), limitReg.getStop(), 4, 15, 0), 20)
				+ 0xFFFFFl;
		limitUpperVal = getRegisterAndField(limitRegUpper.getStart(), limitRegUpper.getStop(), 0, 31, 0);

		addressData.setpAddressValue(baseLowerVal, baseUpperVal);
		addressData.setpLimitAddressValue(limitLowerVal, limitUpperVal);

		// Positions 19 and 20 hold the non-prefetchable window, decoded the same way but with no
		// upper half.
		baseReg = headerDescriptor.getArborRegisters().get(19);
		limitReg = headerDescriptor.getArborRegisters().get(20);

		baseLowerVal = Long.rotateLeft(
				getRegisterAndField(baseReg.getStart(), baseReg.getStop(), 4, 15, 0), 20);
		limitLowerVal = Long.rotateLeft(
				getRegisterAndField(limitReg.getStart(), limitReg.getStop(), 4, 15, 0), 20)
				+ 0xFFFFFl;

		addressData.setNpAddressValue(baseLowerVal);
		addressData.setNpLimitAddressValue(limitLowerVal);

		// Positions 16, 17, 25 and 26 hold the I/O base, limit and their upper halves.
		baseReg = headerDescriptor.getArborRegisters().get(16);
		baseRegUpper = headerDescriptor.getArborRegisters().get(25);
		limitReg = headerDescriptor.getArborRegisters().get(17);
		limitRegUpper = headerDescriptor.getArborRegisters().get(26);

		size = getRegisterAndField(baseReg.getStart(), baseReg.getStop(), 0, 3, 0);

		// Bits 4..7 moved up 12 bits give 4 KB granularity: a base field of 0xA gives 0xA000, and
		// a limit field of 0xB gives 0xBFFF.
		baseLowerVal = Long.rotateLeft(
				getRegisterAndField(baseReg.getStart(), baseReg.getStop(), 4, 7, 0), 12);
		baseUpperVal = getRegisterAndField(baseRegUpper.getStart(), baseRegUpper.getStop(), 0, 16, 0);

		limitLowerVal = Long.rotateLeft(
				getRegisterAndField(limitReg.getStart(), limitReg.getStop(), 4, 7, 0), 12) + 0xfffl;
		limitUpperVal = getRegisterAndField(limitRegUpper.getStart(), limitRegUpper.getStop(), 0, 16, 0);

		// Bits 0..3 of the base register pick the width: 0 keeps the 16-bit values, 1 adds the
		// upper half shifted up 16 bits, and any other value leaves the I/O window unset.
		if (size == 0) {
			addressData.setIoAddressValue(baseLowerVal);
			addressData.setIoLimitAddressValue(limitLowerVal);
		} else if (size == 1) {
			addressData.setIoAddressValue(baseLowerVal + Long.rotateLeft(baseUpperVal, 16));
			addressData.setIoLimitAddressValue(limitLowerVal + Long.rotateLeft(limitUpperVal, 16));
		}

	}

	public AddressInfo getAddressInfo() {
		if ("1".equals(getHeaderType())) {
			AddressInfo addressInfo = new AddressInfo();

			// Null for other headers, since getAddressData only fills it for header type "1".
			addressInfo.setAddressData(getAddressData());

			return addressInfo;
		}

		return null;
	}

	public QoSInfo getQoSInfo() {
		boolean implemented = true;

		Long countVCsSupported = null;
		Long lowPriorityVCLine = null;
		Long lowPriorityVCArb = null;
		boolean[] vcEnabled = null;
		Long[] vcID = null;
		Long[] tcMap = null;

		Long temp;

		// Needs both the capability mapped as "10" and the extended one mapped as "0002";
		// otherwise the method returns null.
		if (capabilityMap.containsKey("10")) {
			if (extendedCapabilityMap.containsKey("0002")) {
				CapabilityPointer cp = extendedCapabilityMap.get("0002");

				// The 3-bit field holds the count minus one, so 0..7 becomes 1..8 and sizes the
				// three per-VC arrays.
				countVCsSupported = getField(getRegisters(4, 7, cp.getAddress()), 0, 2) + 1;
				vcEnabled = new boolean[countVCsSupported.intValue()];
				vcID = new Long[countVCsSupported.intValue()];
				tcMap = new Long[countVCsSupported.intValue()];

				for (int i = 0; i < countVCsSupported; i++) {
					// +12 for each VC
					int offset = i * 12;
					// Each VC has a 12-byte block, and its resource register starts at +20, so VC
					// 1 is read at +32..35. Bit 31 enables the VC; an unreadable register counts
					// as disabled.
					temp = getField(getRegisters(20 + offset, 23 + offset, cp.getAddress()), 31, 31);
					vcEnabled[i] = temp != null && (temp == 1);

					if (vcEnabled[i]) {
						// VC id bits 24..26 and traffic-class map bits 0..7 are kept only for
						// enabled VCs, so disabled entries stay null.
						vcID[i] = getField(getRegisters(20 + offset, 23 + offset, cp.getAddress()), 24, 26);

						tcMap[i] = getField(getRegisters(20 + offset, 23 + offset, cp.getAddress()), 0, 7);
					} else {
						vcID[i] = null;
						tcMap[i] = null;
					}
				}
				lowPriorityVCLine = getField(getRegisters(4, 7, cp.getAddress()), 4, 6);
				lowPriorityVCArb = getField(getRegisters(12, 13, cp.getAddress()), 1, 3);
			} else {
				implemented = false;
			}
		} else {
			implemented = false;
		}

		if (implemented) {
			return new QoSInfo(true, countVCsSupported, vcEnabled, vcID, tcMap, lowPriorityVCLine, lowPriorityVCArb);
		}

		return null;
	}

	public List<BARSizingData> getBarSizingData() {
		// The array is created once, with 6 slots for header type "0" and 2 otherwise.
		if (barSizingData == null) {
			if (getHeaderType().equals("0")) {
				barSizingData = new BARSizingData[6];
			} else {
				barSizingData = new BARSizingData[2];
			}
		}

		// Arrays.asList gives a fixed-size list backed by the array, so set calls on it write
		// through to the field, while add or remove throws UnsupportedOperationException.
		return Arrays.asList(barSizingData);
	}

	public List<BARSizingData> getVfBarSizingData() {
		if (vfBarSizingData == null) {
			vfBarSizingData = new BARSizingData[6];
		}

		return Arrays.asList(vfBarSizingData);
	}

	public List<Integer> getBarGrouping(List<ArborRegister> barRegisters) {
		List<Integer> barGroups = new ArrayList<Integer>();
		Integer i = 0;
		int n;

		if (getHeaderType().equals("0")) {
			n = 6;
		} else {
			n = 2;
		}

		// Every slot starts at -1; slots skipped as the upper half of a 64-bit BAR keep that
		// value.
		for (i = 0; i < n; i++) {
			barGroups.add(-1);
		}

		i = 0;
		Long barType;
		Long addressType;

		boolean skip = false;

		for (ArborRegister register : barRegisters) {
			if (skip) {
				skip = false;
			} else {
				barType = getRegisterAndField(register.getStart(), register.getStop(), 0, 0, 0);
				addressType = getRegisterAndField(register.getStart(), register.getStop(), 1, 2, 0);

				// A memory BAR (bit 0 clear) whose bits 1..2 equal 2 is 64-bit, so the next
				// register is skipped. For example, BAR0 = 0x...C gives groupings [2, -1, ...].
				if (barType == 0 && addressType == 2) {
					skip = true;
				}

				// The list has only n slots, so a register list longer than n throws here.
				barGroups.set(i, addressType.intValue());
			}

			i++;
		}

		return barGroups;
	}

	// No bit-0 check is made here, since the shown code treats every VF BAR as memory.
	public List<Integer> getVfBarGrouping(List<ArborRegister> barRegisters) {
		int n = 6;
		int i = 0;
		Long addressType;

		List<Integer> barGroups = new ArrayList<Integer>();
		CapabilityPointer sriov = getExtendedCapability("0010");
		if (sriov == null) {
			return barGroups;
		}

		for (i = 0; i < n; i++) {
			barGroups.add(-1);
		}

		i = 0;
		boolean skip = false;
		for (ArborRegister register : barRegisters) {
			if (skip) {
				skip = false;
			} else {
				addressType = getRegisterAndField(register.getStart(), register.getStop(), 1, 2, sriov.getAddress());

				if (addressType == 2) {
					skip = true;
				}

				barGroups.set(i, addressType.intValue());
			}
			i++;
		}
		return barGroups;
	}

	public Map<String, String> getBarClickGroups(List<ArborRegister> barRegisters) {
		Map<String, String> barGroups = new HashMap<>();
		int i = 0;
		int j = 0;
		final List<Integer> barGroupings = getBarGrouping(barRegisters);
		for (ArborRegister barRegister : barRegisters) {
			// A new group starts at each entry with grouping 0 or 2, and other entries join the
			// current one, so groupings [2, -1, 0] give bar_group_1, bar_group_1 and bar_group_2.
			if (barGroupings.get(i).equals(0)) {
				j++;
			} else {
				if (barGroupings.get(i).equals(2)) {
					j++;
				}
			}
			i++;
			barGroups.put(barRegister.getName(), "bar_group_" + j);
		}
		return barGroups;
	}

	public Map<String, String> getVfBarClickGroups(List<ArborRegister> barRegisters) {
		Map<String, String> barGroups = new HashMap<>();
		int i = 0;
		int j = 0;
		final List<Integer> barGroupings = getVfBarGrouping(barRegisters);
		for (ArborRegister barRegister : barRegisters) {
			if (barGroupings.get(i).equals(0)) {
				j++;
			} else {
				if (barGroupings.get(i).equals(2)) {
					j++;
				}
			}
			i++;
			// Same grouping rule as getBarClickGroups, with a "vf_" prefix so the names differ
			// from the physical BAR groups.
			barGroups.put(barRegister.getName(), "vf_bar_group_" + j);
		}
		return barGroups;
	}

	public List<ArborRegister> getBarRegisters() {
		List<ArborRegister> barRegisters = new ArrayList<ArborRegister>();

		if (getHeaderType().equals("0")) {
			for (int i = 0; i < 6; i++) {
				// BARs sit at positions 10..15 of the header descriptor's register list, or only
				// 10..11 for header type "1".
				barRegisters.add(headerDescriptor.getArborRegisters().get(10 + i));
			}
		} else {
			for (int i = 0; i < 2; i++) {
				barRegisters.add(headerDescriptor.getArborRegisters().get(10 + i));
			}
		}

		return barRegisters;
	}

	public List<ArborRegister> getVfBarRegisters() {
		List<ArborRegister> vfBarRegisters = new ArrayList<ArborRegister>();
		CapabilityPointer sriov = getExtendedCapability("0010");

		if (sriov != null) {
			for (int i = 0; i < 6; i++) {
				// VF BAR registers are positions 15..20 of the register list of the descriptor
				// mapped as "0010".
				vfBarRegisters.add(sriov.getDescriptor().getArborRegisters().get(15 + i));
			}
		}

		return vfBarRegisters;
	}

	public CapabilityPointer getCapabilityForAddress(String address) {
		return addressMap.get(address);
	}

	public String getSafeId() {
		// Replaces ':', '!' and '.' with '_', so "1:2:0" becomes "1_2_0".
		return id.replace(":", "_").replace("!", "_").replace(".", "_");
	}

	public boolean hasDiff() {
		return hasDiff;
	}

	public void setHasDiff(boolean hasDiff) {
		this.hasDiff = hasDiff;
	}

	public boolean isPhysicalFunction() {
		return getExtendedCapability("0010") != null;
	}

	public List<String> getAssociatedVirtualFunctions() {
		List<String> res = new LinkedList<>();
		CapabilityPointer sriov = getExtendedCapability("0010");
		if (sriov == null) {
			return res;
		}

		// The VF count, first offset and stride come from offsets +16, +20 and +22 of the
		// capability mapped as "0010".
		long numVfs = getRegisterAndField(16, 17, 0, 16, sriov.getAddress());
		long vfFirstOffset = getRegisterAndField(20, 21, 0, 16, sriov.getAddress());
		long vfStride = getRegisterAndField(22, 23, 0, 16, sriov.getAddress());

		for (long i = 0; i < numVfs; i++) {
			// Offsets carry over like routing ids: function wraps at 8 into device, device at 32
			// into bus, and bus wraps at 256. For example, device 3:0:0 with first offset 128 and
			// stride 1 gives "3:16:0" and then "3:16:1".
			long offset = vfFirstOffset + vfStride * i;
			long function = (this.function + offset) % 8;
			long functionOffset = (this.function + offset) / 8;
			long device = (this.device + functionOffset) % 32;
			long deviceOffset = (this.device + functionOffset) / 32;
			long bus = (this.bus + deviceOffset) % 256;
			res.add(bus + ":" + device + ":" + function);
		}

		return res;
	}
}
