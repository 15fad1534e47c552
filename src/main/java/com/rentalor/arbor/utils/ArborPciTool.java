/*
 * Turns a PCI device's configuration bytes into HTML fragments for a Velocity page: per-field bit
 * grids, arbitration-table bit grids, a dword-aligned register map, a raw hex dump and error
 * markers. Every value comes from PCIDevice reads (getRegisterAndField, getRegisters,
 * getRegisterHex, getBuffer), usually offset by a capability's address. getN and getTables find
 * repeated entries and arbitration tables, and renderSysViewTables0002 lays those tables out as
 * rows with links. renderSysViewTableRows may first rewrite the caller's register list through
 * processEcap001ARegisters, so the list's contents depend on that call. The error markers look up
 * the check results cached under "allOpenedSystemsResultMaps" for one opened file and match them
 * by keys built with createKey.
 */
package com.rentalor.arbor.utils;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborField;
import com.rentalor.arbor.domain.ArborFieldMap;
import com.rentalor.arbor.domain.ArborRegister;
import com.rentalor.arbor.domain.ArborTable;
import com.rentalor.arbor.domain.ArborValue;
import com.rentalor.arbor.domain.CapabilityPointer;
import com.rentalor.arbor.domain.DynamicArborField;
import com.rentalor.arbor.domain.PCIDevice;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Velocity helper whose methods return markup strings. Only the logger is instance state, so calls
 * do not depend on one another except through the register lists and devices passed in.
 */
public class ArborPciTool extends ArborBaseTool {

	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private Log log = LogFactory.getLog(this.getClass());

	public ArborPciTool(VelocityContext context) {
        super(context);
    }
	
	/**
	 * Lets templates write to this tool's debug log.
	 */
	public void debug(String logText) {
		log.debug(logText);
	}
	
	/**
	 * Uses the register's first field map and no dynamic split; the rest of the work is the
	 * five-argument overload's.
	 */
	public String buildGridBar(ArborRegister register, PCIDevice device, Integer offset) {
		return  buildGridBar(register, device, offset, null, 0);
	}
	
	/**
	 * Draws one div per bit for each field of the chosen field map. The fields come from the map's
	 * reversed list after generateDynamicFields expands them with n. Each field's bits are written
	 * most significant first, and the last bit carries a 'border' class that closes the field. Any
	 * exception is printed and null is returned, so a template gets nothing rather than a partial
	 * grid.
	 */
	public String buildGridBar(ArborRegister register, PCIDevice device, Integer offset, Integer n, Integer mapIdx) {
		
		
		try {
			StringBuilder sb = new StringBuilder();
			
			List<ArborField> fields = register.getFieldMaps().get(mapIdx).getReversedFields();
			List<DynamicArborField> dynamicFields = generateDynamicFields(fields, n);
			for (DynamicArborField field: dynamicFields) {
				// The field is read inside the register's own byte range, relative to the given
				// offset.
				Long value = device.getRegisterAndField(register.getStart(), register.getStop(), field.getStart(), field.getStop(), offset);
				// Long.toBinaryString drops leading zeros, so zeros are prefixed and the string is
				// cut to the field's bit count with StringUtils.getRight. Example: a 4-bit field
				// holding 5 gives "101", which is padded to "0101".
				String binString = StringUtils.getRight("00000000000000000000000000000000000000000000000000000000000"+Long.toBinaryString(value), field.getStop()-field.getStart()+1);
				// One less than the bit count, because the loop skips the last bit, which is drawn
				// after the loop with its closing border.
				int width = field.getStop() - field.getStart();
				int bitCounter = 0;
				for (int i=0; i<width; i++) {
					// Reserved fields get no nibble separators; resetting bitCounter keeps the
					// counter at zero for the whole field.
					if ("reserved".equalsIgnoreCase(field.getOriginalField().getName())) {
						bitCounter = 0;
						sb.append("<div class='noBorder reserved'>").append(binString.charAt(i)).append("</div>");
					}else{
						bitCounter = bitCounter+1;
						// Decides where nibble separators fall. With "right" they are counted from
						// the field's low end, otherwise from its high end. Example for a 6-bit
						// field (width 5): right mode puts the separator after the 2nd bit,
						// leaving 4 after it; left mode puts it after the 4th, leaving 2.
						if (field.getOriginalField().getNibbleBoundaries().equalsIgnoreCase("right")) {
							// Counts the bits still to be drawn, including the loop's final bit.
							// Example: width 7 and bitCounter 4 give 4, so the separator sits
							// between the two nibbles of a byte.
							int remainingBits = (width-(bitCounter))+1;
							if (remainingBits %4 == 0 && bitCounter > 0)
								sb.append("<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(binString.charAt(i)).append("</div>");			
							else
								sb.append("<div class='noBorder'>").append(binString.charAt(i)).append("</div>");	
						}else {
							if (bitCounter %4 == 0 && bitCounter > 0)
								sb.append("<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(binString.charAt(i)).append("</div>");			
							else
								sb.append("<div class='noBorder'>").append(binString.charAt(i)).append("</div>");			
						}
					}
				}
				// Draws the last character, the field's least significant bit, as the field's
				// bordered end cell.
				if ("reserved".equalsIgnoreCase(field.getOriginalField().getName())) {
					sb.append("<div class='border reserved'>").append(binString.charAt(binString.length()-1)).append("</div>");
				}else
					sb.append("<div class='border'>").append(binString.charAt(binString.length()-1)).append("</div>");
			}
			return sb.toString();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same drawing as the overload above, but the fields are read from a byte range the caller
	 * gives, with the stop before the start in the argument list. It always uses field map 0 and
	 * no dynamic split. This is for registers whose position comes from a computed index rather
	 * than from the register definition.
	 */
	public String buildGridBar(ArborRegister register, Integer regDynamicStop, Integer regDynamicStart, PCIDevice device, Integer offset) {
		try {
			Long value = null;
			StringBuilder sb = new StringBuilder();
			
			List<ArborField> fields = register.getFieldMaps().get(0).getReversedFields();
			List<DynamicArborField> dynamicFields = generateDynamicFields(fields, null);
			for (DynamicArborField field: dynamicFields) {
				
				// Only the byte range differs from the other overload; the field bits and offset
				// are handled the same way.
				value = device.getRegisterAndField(regDynamicStart, regDynamicStop, field.getStart(), field.getStop(), offset);
				String binString = StringUtils.getRight("00000000000000000000000000000000000000000000000000000000000"+Long.toBinaryString(value), field.getStop()-field.getStart()+1);
				int width = field.getStop() - field.getStart();
				int bitCounter = 0;
				for (int i=0; i<width; i++) {
					if ("reserved".equalsIgnoreCase(field.getOriginalField().getName())) {
						bitCounter = 0;
						sb.append("<div class='noBorder reserved'>").append(binString.charAt(i)).append("</div>");
					}else{
						bitCounter = bitCounter+1;
						if (field.getOriginalField().getNibbleBoundaries().equalsIgnoreCase("right")) {
							int remainingBits = (width-(bitCounter))+1;
							if (remainingBits %4 == 0 && bitCounter > 0)
								sb.append("<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(binString.charAt(i)).append("</div>");			
							else
								sb.append("<div class='noBorder'>").append(binString.charAt(i)).append("</div>");	
						}else {
							if (bitCounter %4 == 0 && bitCounter > 0)
								sb.append("<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(binString.charAt(i)).append("</div>");			
							else
								sb.append("<div class='noBorder'>").append(binString.charAt(i)).append("</div>");			
						}
					}
				}
				if ("reserved".equalsIgnoreCase(field.getOriginalField().getName())) {
					sb.append("<div class='border reserved'>").append(binString.charAt(binString.length()-1)).append("</div>");
				}else
					sb.append("<div class='border'>").append(binString.charAt(binString.length()-1)).append("</div>");
			}
			return sb.toString();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Draws a single bit range, forcedStart..forcedStop, of the register as one bordered group
	 * with right-aligned nibble separators. When n is given, an extra border splits off the low n
	 * bits. Example: bits 0..7 with n 3 give width 7; the border lands at i 4, so chars 5..7 (bits
	 * 2..0) form the second group.
	 */
	public String buildGridBar(ArborRegister register, Integer forcedStop, Integer forcedStart, PCIDevice device, Integer offset, Integer n) {
		
		try {
			StringBuilder sb = new StringBuilder();
			Long value = device.getRegisterAndField(register.getStart(), register.getStop(), forcedStart, forcedStop, offset);
			// The extra zeros only pad short values; a negative value already yields 64 binary
			// digits.
			String binString = StringUtils.getRight("0000000000000000000000000000000000000000000000000000000000000000000000000"+Long.toBinaryString(value), forcedStop-forcedStart+1);
			int width = forcedStop - forcedStart;
			int bitCounter = 0;
			for (int i=0; i<width; i++) {
				bitCounter = bitCounter+1;
				int remainingBits = (width-(bitCounter))+1;
				// The split border takes precedence over a nibble separator at the same position.
				if (n != null && i == (width-n)) {
					sb.append("<div class='border'>").append(binString.charAt(i)).append("</div>");
				}else{
					if (remainingBits %4 == 0 && bitCounter > 0)
						sb.append("<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(binString.charAt(i)).append("</div>");			
					else
						sb.append("<div class='noBorder'>").append(binString.charAt(i)).append("</div>");			
				}
			}
			sb.append("<div class='border'>").append(binString.charAt(binString.length()-1)).append("</div>");
			
			return sb.toString();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Draws an arbitration table as a grid with rowSize bits per row and cellSize bits per cell.
	 * The header numbers only the high and low bit of each cell. Each row shows one dword read
	 * byte by byte from tableStart + row*4, so consecutive rows cover consecutive dwords.
	 */
	public String buildTable(PCIDevice device, Long tableStart, Integer cellCount, Integer cellSize, Integer rowSize) {
		// Need cell count, cell size, total DW's
		StringBuilder sb = new StringBuilder();
		sb.append("<div class='number' style='overflow-y:auto; overflow-x:hidden; height:85%; width:410px;'>");
		sb.append("<div class='numberBar' style='width: 384px;'>");
		// With cellSize 4, bit 31 is labeled because (31+1)%4==0, and bit 28 because (28+1)%4==1;
		// bits 30 and 29 stay blank. With cellSize 1 or 2, every bit is labeled.
		for(int i = 31; i>=0; i--) {
			if((i+1)%cellSize==0)
				sb.append("<div>").append(i).append("</div>");
			else if((i+1)%cellSize==1)
				sb.append("<div>").append(i).append("</div>");
			else
				sb.append("<div>").append("").append("</div>");
		}
		sb.append("</div>");

		// Example: 32 cells of 4 bits in rows of 32 bits give 4 rows. Integer division means cells
		// that do not fill a whole row are not drawn.
		Integer rows = (cellCount*cellSize)/rowSize;

		for(int row=0; row<rows; row++) {
			sb.append("<div class='gridBar' style='width: 384px;'>");
			Integer n_start = (row*4)+tableStart.intValue(), n_stop = n_start+3;

			// Each getRegisters call with equal start and stop is padded to 8 characters, one
			// byte. The highest address comes first, so the 32-character string reads most
			// significant bit first and char 31-i is bit i of the dword.
			String binString = StringUtils.getRight("00000000"+Long.toBinaryString(device.getRegisters(n_start+3, n_start+3, 0)), 8)+
					StringUtils.getRight("00000000"+Long.toBinaryString(device.getRegisters(n_start+2, n_start+2, 0)), 8)+
					StringUtils.getRight("00000000"+Long.toBinaryString(device.getRegisters(n_start+1, n_start+1, 0)), 8)+
					StringUtils.getRight("00000000"+Long.toBinaryString(device.getRegisters(n_start+0, n_start+0, 0)), 8);

			int width = rowSize;
			int bitCounter = 0;
			for(int i = rowSize-1; i >= 0; i--) {
				bitCounter = bitCounter+1;
				int remainingBits = (width-(bitCounter));
				int bitAddress = i;
				// The lowest bit of each cell (i divisible by cellSize) gets the cell border;
				// 4-bit cells get no other separators.
				if (i < rowSize && i%cellSize==0 && bitCounter > 0) {
					sb.append("<div class='border'>").append(binString.charAt(31-bitAddress)).append("</div>");
				}else { 
					// Inside cells wider than 4 bits, remainingBits equals rowSize minus bits
					// drawn. For rowSize 32 this is i, so a thin separator follows every bit whose
					// index is a multiple of 4 and that is not already a cell border.
					if (remainingBits %4 == 0 && bitCounter > 0 
							&& 
							cellSize>4)
						sb.append("<div class='noBorder' style='border-right: 1px solid lightgray; width: 12px;'>").append(binString.charAt(31-bitAddress)).append("</div>");			
					else
						sb.append("<div class='noBorder'>").append(binString.charAt(31-bitAddress)).append("</div>");			
				}
			}
			sb.append("</div>");
		}
		sb.append("</div>");
		return sb.toString();
	}
	
	
	
	/**
	 * Finds which defined values of a field match what the device holds, keyed by value id. A
	 * dynamic index moves the read to multiplier*dynamicVal+add while keeping the register's
	 * length. Example: multiplier 4, add 0x10, index 2 and a 4-byte register read bytes 24..27.
	 * Plain values match on equality and "valuebit" values match when they share a set bit with
	 * the field. Two values with the same id keep only the later one.
	 */
	public Map<String, ArborValue> getSelectedValueMap(ArborRegister register, ArborField field, PCIDevice device, Integer offset, Integer dynamicVal) 
	{
		Map<String, ArborValue> valueMap = new HashMap<String, ArborValue>();
		Long value = null;
		// A null or negative index, or a register with no multiplier, falls back to the register's
		// own byte range.
		if (dynamicVal != null && dynamicVal>-1 && null != register.getDynamicMultiplier()) {
			Integer n_start = register.getDynamicMultiplier()*dynamicVal+register.getDynamicAdd(), n_stop = n_start + (register.getStop() - register.getStart());
			value = device.getRegisterAndField(n_start, n_stop, field.getStart(), field.getStop(), offset);
		}else{
			value = device.getRegisterAndField(register.getStart(), register.getStop(), field.getStart(), field.getStop(), offset);
		}
		for (ArborValue arborValue : field.getValues()) {
			if (!"valuebit".equalsIgnoreCase(arborValue.getType())) {
				if (value.equals(arborValue.getValue()))
					valueMap.put(arborValue.getId(), arborValue);
			}else{
				// Example: a field value of 0b0110 matches a valuebit of 0b0100 but not one of
				// 0b0001.
				Long test = (value & arborValue.getValue());
				if (test > 0)
					valueMap.put(arborValue.getId(), arborValue); 
			}
		}
		return valueMap;
	}
	
	/**
	 * Reads the field with the same dynamic addressing as getSelectedValueMap and returns the
	 * value as a decimal string.
	 */
	public String getFieldValue(ArborRegister register, ArborField field, PCIDevice device, Integer offset, Integer dynamicVal) 
	{
		Long value = null;
		if (dynamicVal != null && dynamicVal>-1 && null != register.getDynamicMultiplier()) {
			Integer n_start = register.getDynamicMultiplier()*dynamicVal+register.getDynamicAdd(), n_stop = n_start + (register.getStop() - register.getStart());
			value = device.getRegisterAndField(n_start, n_stop, field.getStart(), field.getStop(), offset);
		}else{
			value = device.getRegisterAndField(register.getStart(), register.getStop(), field.getStart(), field.getStop(), offset);
		}
		try{
			String sValue = String.valueOf(value);
			return sValue;
		}catch(Throwable t) {
			log.debug(t);
		}
		return null;
	}

	
	/**
	 * Returns the index of the lowest set bit above bit upperLimit by shifting the value right one
	 * bit per step and counting the steps. Bits 0..3 are skipped, or bits 0..1 when barType is 1.
	 * Example: 0xFFFFF000 gives 12. A zero value gives 0, and no set bit within 32 steps gives 32.
	 */
	public Short getBarSize(Long barValue, Integer barType) {
		Long barLong = barValue;
		Short barSize = new Short((short)0);
		if (barLong == 0) {
			return barSize;
		}
		int upperLimit = 3;
		if (barType==1) {
			upperLimit = 1;
		}
		
		for (int i=0; i<32; i++) {
			// After i rotations the low bit is the original bit i, so the returned count equals
			// that bit's index.
			if ( (barLong & 1) == 1 && i>upperLimit) {
				return barSize;
			}
			barLong = Long.rotateRight(barLong, 1);
			barSize++;
		}
		
		return barSize;
	}

	/**
	 * Same search across 64 bits. The upper value is rotated into the high half, so for a 32-bit
	 * upper word the sum equals upper<<32 | lower. Example: lower 0 and upper 0xFFFFFFF0 put the
	 * first set bit at 36, which is returned.
	 */
	public Short getBarSize(Long barValueLower, Long barValueUpper, Integer barType) {
		Long barLong = barValueLower+Long.rotateLeft(barValueUpper, 32);
		Short barSize = new Short((short)0);
		if (barLong == 0) {
			return barSize;
		}
		int upperLimit = 3;
		if (barType==1) {
			upperLimit = 1;
		}
		
		for (int i=0; i<64; i++) {
			if ( (barLong & 1) == 1 && i>upperLimit) {
				return barSize;
			}
			barLong = Long.rotateRight(barLong, 1);
			barSize++;
		}
		
		return barSize;
	}
	
	
	// Decides from the device/port type whether a PCI Express capability register applies.
	private Boolean isCap10RegisterUsed(PCIDevice device, CapabilityPointer cp, ArborRegister register) {
		// Any other capability gives null, not false, so callers must handle three outcomes. The
		// rules use the type field (bits 4..7) and bit 8 of the capability's bytes 2..3, and the
		// register's start offset picks the rule.
		if (!cp.getDescriptor().getId().equals("10")) {
			return null;
		}
		
		Long deviceType = device.getRegisterAndField(2, 3, 4, 7, cp.getAddress());
		Long slotImplemented = device.getRegisterAndField(2, 3, 8, 8, cp.getAddress());
		Long interruptMessageNumber = device.getRegisterAndField(2, 3, 0, 3, cp.getAddress());
		Integer regstart = register.getStart();
		// Offsets 4/8/10 and 36/40/42 always apply. 12/16/18 and 44/48/50 are dropped only for
		// type values 9 and A. 20/24/26 and 52/56/58 need bit 8 set and type 4 or 6. 28/30/32 need
		// type 4 or A. Any other offset applies.
		switch(regstart) {
		case 4:
		case 8:
		case 10:
			return true;
		case 12:
		case 16:
		case 18:
			if (deviceType==0x9 || deviceType==0xA) {
				return false;
			}
			return true;
		case 20:
		case 24:
		case 26:

			if (slotImplemented==1)  {
				if (deviceType==0x4 || deviceType==0x6) {
					return true;
				}
			}
			return false;
		case 28:
		case 30:
		case 32:
			if (deviceType==0x4 || deviceType==0xA) {
				return true;
			}
			return false;
		case 36:
		case 40:
		case 42:
			return true;
		case 44:
		case 48:
		case 50:
			if (deviceType==0x9 || deviceType==0xA) {
				return false;
			}
			return true;
		case 52:
		case 56:
		case 58:
			if (slotImplemented==1)  {
				if (deviceType==0x4 || deviceType==0x6) {
					return true;
				}
			}
			return false;
		default:
			break;
		}
		return true;
	}	
	
	/**
	 * Routes to the rule set for the two descriptor ids it knows and treats registers of every
	 * other capability as used. A null can still come back from the "0001" path when the device
	 * lacks capability "10".
	 */
	public Boolean isRegisterUsed(PCIDevice device, CapabilityPointer cp, ArborRegister register) {
		if (cp.getDescriptor().getId().equals("0001")) {
			return isECap0001RegisterUsed(device, cp, register);
		}else if (cp.getDescriptor().getId().equals("10")) {
			return isCap10RegisterUsed(device, cp, register);
		}
		return true;
	}
	
	/**
	 * Judges registers of this capability by state read from the device's capability "10", so with
	 * no such capability the answer is null.
	 */
	private Boolean isECap0001RegisterUsed(PCIDevice device, CapabilityPointer cp, ArborRegister register) {
		if (!cp.getDescriptor().getId().equals("0001")) {
			return null;
		}
		
		CapabilityPointer cp10 = device.getCapability("10");
		
		if (cp10 == null) {
			return null;
		}
		
		// rpec is the same type field that isCap10RegisterUsed reads. version is bits 16..19 of
		// this capability's first dword, and tlpSupported is bit 21 of bytes 36..39 of capability
		// "10".
		Long rpec = device.getRegisterAndField(2, 3, 4, 7, cp10.getAddress());
		Long version = device.getRegisterAndField(0, 4, 16, 19, cp.getAddress());
		Long tlpSupported = device.getRegisterAndField(36, 39, 21, 21, cp10.getAddress());
		Integer regstart = register.getStart();
		// Offsets 44/48/52 need type A or 4, and 56 through 68 need version 2 with the bit set.
		// Every other offset applies.
		switch(regstart) {
		case 44:
		case 48:
		case 52:
			if (rpec == 0xA || rpec ==0x4) {
				return true;
			}
			return false;
		case 56:
		case 60:
		case 64:
		case 68:
			if (version == 0x2 && tlpSupported == 0x1) {
				return true;
			}
			return false;
		default:
			return true;
		}
	}
	
	/**
	 * Locates the arbitration tables of descriptors 0002, 0008 and 0009 and returns them under
	 * "vat", "pat_0" and "pat_1".."pat_n"; tables that fail their checks are left out. Starts come
	 * from an 8-bit field times 16 plus the capability address. Example: field value 3 at address
	 * 0x100 gives 0x130. Any other descriptor returns an empty map.
	 */
	public Map<String, ArborTable> getTables(PCIDevice device, CapabilityPointer cp) {
		Map<String, ArborTable> offsets = new HashMap<String, ArborTable>();
		if (cp.getDescriptor().getId().equals("0002") 
				|| cp.getDescriptor().getId().equals("0008") 
				|| cp.getDescriptor().getId().equals("0009")
				) {
			ArborTable vatTable = new ArborTable();
			vatTable.setStart(device.getRegisterAndField(8, 11, 24, 31, cp.getAddress())*16+cp.getAddress());
			// Read once and applied to every port table's cell size: 0, 1, 2, 3 map to 1, 2, 4, 8
			// bits.
			Long sizeSpecifier = device.getRegisterAndField(4, 7, 10, 11, cp.getAddress());
			vatTable.setCellSize(4);
			Long arbSelect = device.getRegisterAndField(12, 13, 1, 3, cp.getAddress());
			Long countSpecifier = device.getRegisterAndField(12, 13, 1, 3, cp.getAddress());
			// Specifier 1, 2 or 3 sets 32, 64 or 128 cells; 0 and anything else set none.
			switch(countSpecifier.intValue()) {
			case 0:
				vatTable.setCellCount(0);
				break;
			case 1:
				vatTable.setCellCount(32);
				break;
			case 2:
				vatTable.setCellCount(64);
				break;
			case 3:
				vatTable.setCellCount(128);
				break;
			default:
				vatTable.setCellCount(0);
				break;
			}
			

			// The table is kept only when it starts past the capability's own address and the
			// select field is 1..3.
			if (vatTable.getStart()>cp.getAddress() && arbSelect>0 && arbSelect<4)
				offsets.put("vat", vatTable);


			// Unlike the other reads here, this pair uses offset 0 and adds the address itself.
			// Example: a capability at 0x100 reads the table offset from 0x110..0x113 and the
			// select field from 0x114..0x117.
			Integer n_start = cp.getAddress()+0x10, n_stop = n_start + 3;
			Long pat_offset = device.getRegisterAndField(n_start, n_stop, 24, 31, 0)*16+cp.getAddress();
			Long select = device.getRegisterAndField(n_start+4, n_stop+4, 17, 19,  0);
			if (pat_offset>cp.getAddress() && select>0 && select<6) {
				ArborTable patTable = new ArborTable();
				patTable.setStart(pat_offset);
				offsets.put("pat_0", patTable);


				switch(sizeSpecifier.intValue()) {
				case 0:
					patTable.setCellSize(1);
					break;
				case 1:
					patTable.setCellSize(2);
					break;
				case 2:
					patTable.setCellSize(4);
					break;
				case 3:
					patTable.setCellSize(8);
					break;
				default:
					patTable.setCellSize(0);
					break;
				}

				countSpecifier = device.getRegisterAndField(20, 23, 17, 19,  cp.getAddress());

				// Port table counts differ from the VAT's: 3 and 4 both give 128 cells, and 5
				// gives 256.
				switch(countSpecifier.intValue()) {
				case 0:
					patTable.setCellCount(0);
					break;
				case 1:
					patTable.setCellCount(32);
					break;
				case 2:
					patTable.setCellCount(64);
					break;
				case 3:
				case 4:
					patTable.setCellCount(128);
					break;
				case 5:
					patTable.setCellCount(256);
					break;
				default:
					patTable.setCellCount(0);
					break;
				}

			}

			// One table per extra entry, with entries 12 bytes apart. Example: entry 1 reads its
			// offset from 0x1C..0x1F and its select and count fields from 0x20..0x23, relative to
			// the capability. A getN result below 1 skips the loop.
			Integer n = getN(device, cp);
			for (int i=1; i<=n; i++) {
				n_start = (i*0xC)+0x10;
				pat_offset = device.getRegisterAndField(n_start, n_start+3, 24, 31, cp.getAddress())*16+cp.getAddress();
				select = device.getRegisterAndField(n_start+4, n_start+3+4, 17, 19,  cp.getAddress());
				if (pat_offset>cp.getAddress() && select>=1 && select<6) {
					ArborTable patTable = new ArborTable();
					patTable.setStart(pat_offset);
					offsets.put("pat_"+i, patTable);

					switch(sizeSpecifier.intValue()) {
					case 0:
						patTable.setCellSize(1);
						break;
					case 1:
						patTable.setCellSize(2);
						break;
					case 2:
						patTable.setCellSize(4);
						break;
					case 3:
						patTable.setCellSize(8);
						break;
					default:
						patTable.setCellSize(0);
						break;
					}

					// The count is read from the dword after the entry's offset dword, the same
					// bytes the select field came from.
					n_start = (i*0xC)+0x14;
					countSpecifier = device.getRegisterAndField(n_start, n_start+3, 17, 19,  cp.getAddress());

					switch(countSpecifier.intValue()) {
					case 0:
						patTable.setCellCount(0);
						break;
					case 1:
						patTable.setCellCount(32);
						break;
					case 2:
						patTable.setCellCount(64);
						break;
					case 3:
					case 4:
						patTable.setCellCount(128);
						break;
					case 5:
						patTable.setCellCount(256);
						break;
					default:
						patTable.setCellCount(0);
						break;
					}

				}


			}


		}
		return offsets;
	}

	/**
	 * Returns how many repeated entries a capability declares, using the numeric id and requiring
	 * type "ecapability"; anything else gives -1. Ids 2, 8 and 9 return bits 0..2 unchanged, and
	 * id 5 returns bits 8..15 minus 1. Ids 0x15 and 0x24 map a 1..6 field to 0..5 and any other
	 * value to 0. Example: 3 returns 2.
	 */
	public Integer getN(PCIDevice device, CapabilityPointer cp) {
		Integer n = -1;
		if ((cp.getId().equals(0x02) || cp.getId().equals(0x08) || cp.getId().equals(0x09)) && cp.getType().equals("ecapability")) {
			Long value = device.getRegisterAndField(4, 7, 0x00, 0x2, cp.getAddress());
			n = value.intValue();
		}else if (cp.getId().equals(0x05) && cp.getType().equals("ecapability")) {
			Long value = device.getRegisterAndField(4, 7, 0x08, 0xF, cp.getAddress());
			n = value.intValue()-1;
		}else if (cp.getId().equals(0x15) && cp.getType().equals("ecapability")) {
			Long value = device.getRegisterAndField(0x8, 0x8, 0x05, 0x07, cp.getAddress());
			if (value <= 6 && value >= 1) {
				return value.intValue()-1;
			}else
				return 0;
		}else if (cp.getId().equals(0x24) && cp.getType().equals("ecapability")) {
			Long value = device.getRegisterAndField(0x8, 0x8, 0x05, 0x07, cp.getAddress());
			if (value <= 6 && value >= 1) {
				return value.intValue()-1;
			}else
				return 0;
		}		
		
		return n;
	}
	
	/**
	 * Works out a capability's size per id from its own fields and, for some ids, from the lane
	 * field of capability "10"; unlisted ids give -1. Ids 9 (type "capability"), 0x0B and 0x23
	 * return a field unchanged. Example for 0x16: a bits 0..4 field of 3 gives 16+3+1 = 20.
	 */
	public Integer getTotalCapabilitySize(PCIDevice device, CapabilityPointer cp) {
		Integer s = new Integer(0);
		
		if (cp.getId().equals(0x09) && cp.getType().equals("capability")) {
			Long value = device.getRegisterAndField(0x2, 0x2, 0x00, 0x07, cp.getAddress());
			s = value.intValue();
			return s;
		}else if (cp.getId().equals(0x0B) && cp.getType().equals("ecapability")) {
			Long value = device.getRegisterAndField(0x4, 0x7, 0x14, 0x1F, cp.getAddress());
			s = value.intValue();
			return s;
		}else if (cp.getId().equals(0x16) && cp.getType().equals("ecapability")) {
			s = 16;
			Long value = device.getRegisterAndField(0x4, 0x7, 0x00, 0x4, cp.getAddress());
			s = s + value.intValue()+1;
			return s;
		}else if (cp.getId().equals(0x17) && cp.getType().equals("ecapability")) {
			// The entries are added only when bits 9..10 equal 1. Example: an 11-bit field of 7
			// gives 12+(7+1)*2 = 28; otherwise the size stays 12.
			Long value1 = device.getRegisterAndField(0x4, 0x7, 0x9, 0xA, cp.getAddress());
			s = 12;
			if (value1 == 1) {
				Long value = device.getRegisterAndField(0x4, 0x7, 0x10, 0x1A, cp.getAddress());
				s = s + (value.intValue()+1)*2;
				return s;
			}
			return s;
		}else if (cp.getId().equals(0x0D) && cp.getType().equals("ecapability")) {
			Long value1 = device.getRegisterAndField(0x4, 0x5, 0x5, 0x5, cp.getAddress());
			Long value;
			// With bit 5 clear the size is 8. Otherwise a count of 0 gives 40, and a nonzero count
			// gives 12 plus 4 for each multiple of 32 it exceeds, up to 224. Example: 100 exceeds
			// 32, 64 and 96, giving 24.
			if (value1==1) {
				value = device.getRegisterAndField(0x4, 0x5, 0x8, 0xF, cp.getAddress());
				s = 8;
				if (value > 0) {
					s = 12;
				}else if (value == 0) {
					s = 40;
				}
				if (value > 32) {
					s += 4;
					if (value > 64) {
						s += 4;
						if (value > 96) {
							s += 4;
							if (value>128) {
								s += 4;
								if (value>160) {
									s += 4;
									if (value>192) {
										s += 4;
										if (value>224) {
											s += 4;
										}
									}
								}
							}
						}
					}
				}
				return s;
			}
			return 8;
				}else if (cp.getId().equals(0x19) && cp.getType().equals("ecapability")) {
			CapabilityPointer cap10 = device.getCapability("10");
			s = 12;
			if (cap10 != null) {
				// Bits 4..9 of dword 0xC..0xF of capability "10". Only the listed widths add
				// bytes, 2 per lane (a width of 8 gives 28); other widths and a missing capability
				// leave 12.
				Long lanes = device.getRegisterAndField(0xC, 0xF, 4, 9, cap10.getAddress());
				if (lanes == 0x1) {
					s += 2;
				}else if (lanes == 0x2) {
					s += 4;
				}else if (lanes == 0x4) {
					s += 8;
				}else if (lanes == 0x8) {
					s += 16;
				}else if (lanes == 0xC) {
					s += 24;
				}else if (lanes == 0x10) {
					s += 32;
				}else if (lanes == 0x20) {
					s += 64;
				}
			}
			return s;
		}else if (cp.getId().equals(0x1D) && cp.getType().equals("ecapability")) {
			// With bit 5 set, 36 is added, then 4 more when the bits 8..11 field exceeds 4, then 4
			// for each unit above 5. Example: 7 gives 12+36+4+8 = 60, and 3 gives 48.
			long byteSize = 12L;
			Long value1 = device.getRegisterAndField(0x4, 0x5, 0x5, 0x5, cp.getAddress());
			if (value1 == 1) {
				byteSize += 36;
				value1 = device.getRegisterAndField(0x4, 0x5, 0x8, 0xB, cp.getAddress());
				if (value1 > 0x4) {
					byteSize += 4;
				}
				value1 = value1 - 5;
				if (value1>0x0) {
					byteSize = byteSize+(value1*4);
				}
			}
			return (int) byteSize;
		}else if (cp.getId().equals(0x23) && cp.getType().equals("ecapability")) {
			Long value = device.getRegisterAndField(0x4, 0x7, 0x14, 0x1F, cp.getAddress());
			s = value.intValue();
			return s;
		}else if (cp.getId().equals(0x26) && cp.getType().equals("ecapability")) {
			CapabilityPointer cap10 = device.getCapability("10");
			s = 32;
			if (cap10 != null) {
				// Same lane field as for id 0x19 but one byte per listed width on top of 32, e.g.
				// width 8 gives 40.
				Long lanes = device.getRegisterAndField(0xC, 0xF, 4, 9, cap10.getAddress());
				if (lanes == 0x1) {
					s += 1;
				}else if (lanes == 0x2) {
					s += 2;
				}else if (lanes == 0x4) {
					s += 4;
				}else if (lanes == 0x8) {
					s += 8;
				}else if (lanes == 0xC) {
					s += 12;
				}else if (lanes == 0x10) {
					s += 16;
				}else if (lanes == 0x20) {
					s += 32;
				}
			}
			return s;
		}else if (cp.getId().equals(0x27) && cp.getType().equals("ecapability")) {
			CapabilityPointer cap10 = device.getCapability("10");
			s = 8;
			if (cap10 != null) {
				Long lanes = device.getRegisterAndField(0xC, 0xF, 4, 9, cap10.getAddress());
				// Any lane value counts here, 4 per lane: 16 lanes give 8+64 = 72.
				s += (int)lanes.longValue()*4;
			}
			return s;
		}else if (cp.getId().equals(0x2A) && cp.getType().equals("ecapability")) {
			CapabilityPointer cap10 = device.getCapability("10");
			s = 32;
			if (cap10 != null) {
				Long lanes = device.getRegisterAndField(0xC, 0xF, 4, 9, cap10.getAddress());
				if (lanes == 0x1) {
					s += 1;
				}else if (lanes == 0x2) {
					s += 2;
				}else if (lanes == 0x4) {
					s += 4;
				}else if (lanes == 0x8) {
					s += 8;
				}else if (lanes == 0xC) {
					s += 12;
				}else if (lanes == 0x10) {
					s += 16;
				}else if (lanes == 0x20) {
					s += 32;
				}
			}
			return s;
		}
		return -1;
	}
	

	/**
	 * Shows a device with no register definitions as one link cell per dword of its buffer, each
	 * cell holding the dword's hex. Row-address labels follow in a separate block. position is
	 * appended to each cell id so several panes can tell the cells apart.
	 */
	public String renderSysViewTableRowsNoDescriptor(PCIDevice device,
			String position) 
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		Integer firstStart = 0;
		Integer lastStop = device.getBuffer().length;

		// The +1 is absorbed by the division: a 4096-byte buffer gives 4097/4 = 1024 rows.
		Integer tableSize = lastStop - firstStart + 1;
		Integer rows = tableSize/4;
		sb.append("<div class=\"table\">");
		for(int r=0; r<rows; r++) {
			int row = r*4;
			String hexAddress = getHex(new Long(row),"0",8);
			sb.append("<div class='tr addr' ").append("data-address='").append(hexAddress).append("'>");

			sb.append("<div class='td4x'")
			.append("id='").append(hexAddress+"-"+position)
			.append("' ref='/arbor/no_description.html?bdf=").append(device.getId()).append("'> ")
			.append("<div>").append("&nbsp;").append("</div>")
			.append("<div style='color:blue;' class='register_value'>").append(device.getRegisterHex(row, row+3, 0)).append("</div>")
			
			.append("</div>");

			sb.append("</div>");
			sb.append("<div style='clear:both'></div>");
		}
		sb.append("</div>");

		// row labels
		sb.append("<div class='noBorder'>");
		for(int r=0; r<rows; r++) {
			int row = r*4;
			sb.append(renderRowLabel(row));
		}
		sb.append("</div>");

		sb.append("<div style=\"clear:both;\"></div>");
		return sb.toString();
	}

	/**
	 * Lays registers out four bytes per row, filling gaps with spacer cells. Each non-spacer cell
	 * links to the detail pane and shows the register's abbreviation, an error marker and its hex
	 * value. The registers must be in ascending sysview order, and the walk through them continues
	 * across rows, so each one is drawn once. Example: sysview bytes 0x0..0x1F give 8 rows,
	 * labeled from firstStart plus the capability address.
	 */
	public String renderSysViewTableRows(PCIDevice device, List<ArborRegister> registers, CapabilityPointer cp, String fileName, String type, String id) 
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();

		// align the first start down and the last stop up to a dword boundary
		ArborRegister firstRegister = registers.get(0);
		Integer firstStart = firstRegister.getSysViewStart();
		if ((firstStart%4)>0) {
			// Example: a first start of 6 becomes 4.
			firstStart = firstStart - (firstStart%4);
		}
		
		// extended capability 001Ah repeats its last register
		if (cp.getId().intValue()==26 && "ecap".equalsIgnoreCase(type)) {
			// This runs before the last register is read, so the expanded list sets the table's
			// end. It also changes the list the caller passed in.
			processEcap001ARegisters(device, cp, registers);
		}
		ArborRegister lastRegister = registers.get(registers.size()-1);
		Integer lastStop = lastRegister.getSysViewStop();
		if (((lastStop+1)%4)>0) {
			// Example: a last stop of 9 becomes 11, so the final row is full.
			lastStop = lastStop+(4-((lastStop+1)%4));
		}
		
		Integer tableSize = lastStop - firstStart + 1;
		Integer rows = tableSize/4;
		// prevStart holds the last byte already drawn, starting just before the first aligned
		// byte. thisRegisterIndex lets the next row resume at the first register not yet drawn.
		int thisRegisterIndex = 0, prevStart = firstStart-1;
		sb.append("<div class=\"table\">");
		for(int row=0; row<rows; row++) {
			int j = 0;
			sb.append("<div class='tr'>");
			for( int i=thisRegisterIndex; i<registers.size(); i++ ) {
				ArborRegister register = registers.get(i);
				ArborRegister nextRegister = null;
				
				if ((i+1)<registers.size())
					nextRegister = registers.get(i+1);
				
				
				// A hole before the register is filled with a spacer of at most 4 bytes. Example:
				// prevStart 3 and a register starting at 6 give a 2-byte spacer. If that completes
				// the row, the register waits for the next row.
				if (register.getSysViewStart()>prevStart+1) {
					int width = register.getSysViewStart().intValue()-(prevStart+1);
					if (width>4)
						width = 4;
					sb.append("<div class='spacer").append(width).append("x'>&nbsp;</div>");
					j = j+width;
					prevStart = prevStart+width;

					if (j>=4)
						break;

				}

				// The byte width becomes the CSS class size, e.g. a 2-byte register uses td2x, or
				// td2x-rsvd when named reserved or rsvd.
				int width = register.getSysViewStop()-register.getSysViewStart()+1;

				String className;
				if ("reserved".equalsIgnoreCase(register.getName())||"rsvd".equalsIgnoreCase(register.getName())) 
					className = "td"+width+"x-rsvd";
				else if ("spacer".equalsIgnoreCase(register.getType())) {
					className = "spacer"+width+"x";
				}else 
					className = "td"+width+"x";

				StringBuffer ref = new StringBuffer("/arbor/sysview?id=").append(id);
				ref.append("&filename=").append(URLEncoder.encode(fileName, "UTF-8"));
				ref.append("&window=pci");
				ref.append("&pane=detail");
				if (cp==null) {
					ref.append("&address=0");
				}else {
					ref.append("&address=").append(cp.getAddress());
				}
				ref.append("&bdf=").append(device.getId());
				ref.append("&type=").append(type);
				// Expanded entries of capability 26 past byte 15 all link to register key 19:16
				// with an index of start/4-4. Example: start 24 gives index 2. With multiplier 4
				// and add 0x10, getSelectedValueMap reads that entry back at 4*2+16 = 24.
				if (cp.getId().intValue()==26 && "ecap".equalsIgnoreCase(type) && register.getStart().intValue()>15) {
					ref.append("&regkey=19:16").append("&dynamic=true&dynamicval="+String.valueOf(register.getStart().intValue()/4-4));
				}else{
					ref.append("&regkey=").append(register.getKey());
				}
				ref.append("&regstart=").append(register.getSysViewStart());
				ref.append("&regstop=").append(register.getSysViewStop());

				if ("spacer".equalsIgnoreCase(register.getType())) {
					sb.append("<div class='").append(className).append("' group='nogroup'").append(">");
				}else{
					String capId = "";
					if (cp != null) 
						capId = cp.getDescriptor().getId();
					// Placed before the hex value, so a count appears inside the value cell.
					String error = createErrorNotifier(device, cp, register, null, fileName);
					sb.append("<div class='").append(className).append("' id='").append(device.getSafeId())
					.append("_").append(type).append("_").append(capId).append("_").append(register.getSysViewStart()).append("_").append(register.getSysViewStop())
					.append("' group='nogroup'").append(" ref='").append(ref.toString()).append("'>");
					sb.append("<div>").append(register.getAbbreviation()).append("</div>");
					sb.append("<div style='color:blue;' class='register_value'>").append(error).append(device.getRegisterHex(register.getSysViewStart(), register.getSysViewStop(), (cp==null?0:cp.getAddress()))).append("</div>");
				}
				sb.append("</div>");
				// A register is counted drawn even when it is wider than the space left, so j can
				// pass 4 and the row ends early.
				thisRegisterIndex++;
				j = j+width;
				prevStart = register.getSysViewStop();
				if (j>=4)
					break;
				if (nextRegister != null) {
					if (nextRegister.getSysViewStart()>register.getSysViewStop()+1) {
						width = nextRegister.getSysViewStart()-(register.getSysViewStop()+1);
						// A gap of 4 or more bytes is filled only to the end of the current dword.
						// Example: a stop of 5 and a next start of 0x10 give a 2-byte spacer; the
						// loop stops once prevStart lands on a dword end.
						if (width >=4)
							width = 4-(register.getSysViewStop()+1)%4;
						sb.append("<div class='spacer").append(width).append("x'>&nbsp;</div>");
						prevStart = prevStart + width;
						j = j + width;
						if ((prevStart+1)%4==0)
							break;
					}
				}else{
					// After the last register the row is padded to the dword boundary, e.g. a stop
					// of 9 adds a 2-byte spacer.
					if ((register.getSysViewStop()+1)%4>0) {
						width = 4-((register.getSysViewStop()+1)%4);
						sb.append("<div class='spacer").append(width).append("x'>&nbsp;</div>");
						break;
					}
				}
			}
			sb.append("</div>");
			sb.append("<div style='clear:both'></div>");
		}
		sb.append("</div>");

		// row labels
		sb.append("<div class=\"noBorder\">");
		for(int row=0; row<rows; row++) {
			// Labels give absolute addresses, adding the capability address to the table-relative
			// offset.
			sb.append(renderRowLabel((row*4)+firstStart+(cp==null?0:cp.getAddress())));
		}

		sb.append("</div>");

		sb.append("<div style=\"clear:both;\"></div>");
		return sb.toString();
	}

	/**
	 * Replaces the last register with one copy per entry, the entry count being read from the capability.
	 */
	private void processEcap001ARegisters(PCIDevice device, CapabilityPointer cp, List<ArborRegister> registers) {
		
		// The last register becomes a template and is removed. A multiplier of 4 and an add of
		// 0x10 are set on it and copied to every new entry, which getSelectedValueMap uses to find
		// entry i at 4*i+16.
		ArborRegister lastRegister = registers.get(registers.size()-1);
		lastRegister.setDynamicMultiplier(4);
		lastRegister.setDynamicAdd(0x10);
		registers.remove(registers.size()-1);
		
		// The count is bits 0..5 of dword 4..7. Example: 3 with a template at 16..19 adds 16..19,
		// 20..23 and 24..27, with "(n)" in the name replaced by (0), (1), (2). A count of 0 leaves
		// the list without its former last register.
		Long repeatLast = device.getRegisterAndField(4, 7, 0x0, 0x5, cp.getAddress());	
		for(int i=0; i<repeatLast; i++) {
			ArborRegister reg = new ArborRegister(4*i+lastRegister.getStart(),4*i+lastRegister.getStop());
			reg.setName(lastRegister.getName().replace("(n)", "("+String.valueOf(i)+")"));
			reg.setDescription(lastRegister.getDescription());
			reg.setAbbreviation(lastRegister.getAbbreviation());
			reg.setUseChecks(lastRegister.getUseChecks());
			reg.setDynamicMultiplier(lastRegister.getDynamicMultiplier());
			reg.setDynamicAdd(lastRegister.getDynamicAdd());
			// Field maps and fields are rebuilt as new objects per entry, so each entry has its
			// own ArborField instances under the same names and bit ranges.
			for(ArborFieldMap fm: lastRegister.getFieldMaps()) {
				ArborFieldMap fmNew = new ArborFieldMap();
				if (!Validator.isNullOrEmpty(fm.getName()))
					fmNew.setName(fm.getName());
				reg.addFieldMap(fmNew);
				
				// REGISTER FIELDS
				List<ArborField> arborFields = fm.getFields();
				for(ArborField field: arborFields) {
					ArborField afNew = new ArborField(field.getStart(), field.getStop());
					if (!Validator.isNullOrEmpty(field.getDescription()))
						afNew.setDescription(field.getDescription());
					if (!Validator.isNullOrEmpty(field.getName()))
						afNew.setName(field.getName());
					afNew.setType(field.getType());
					afNew.setDefaultValue(field.getDefaultValue());
					afNew.setFooter(field.getFooter());
					afNew.setUseChecks(field.getUseChecks());
					afNew.setNibbleBoundaries(field.getNibbleBoundaries());
					afNew.setLabelStart(field.getLabelStart());
					afNew.setLabelStop(field.getLabelStop());
					afNew.setHardwire(field.getHardwire());
					afNew.setValues(field.getValues());
					afNew.setDescriptionScript(field.getDescriptionScript());
					fmNew.addField(afNew);
				}
			}
			registers.add(reg);
		}
	}
	
	/**
	 * Renders one row per arbitration table of descriptors 0002/0008/0009: the VC table, port
	 * table 0, then port tables 1..n from getN. A table missing from getTables still gets a row,
	 * drawn with the reserved style and an asterisk. Row labels show each table's start address,
	 * or "--" when it is missing.
	 */
	public String renderSysViewTables0002(PCIDevice device, List<ArborRegister> registers, CapabilityPointer cp, String fileName, String type, String id) 
			throws UnsupportedEncodingException {

		StringBuilder sb = new StringBuilder();

		Map<String, ArborTable> tableMap = getTables(device, cp);
		Integer n = getN(device, cp);
		sb.append("<div class=\"table\">");
		sb.append("<div class='tr'>");
		ArborTable table = tableMap.get("vat");
		// The link is built even when the table is null; generateTableRef then leaves out the
		// table parameters.
		StringBuffer ref = generateTableRef(device, cp, fileName, type, id, 0x30, 0x33, 0, table, false);	

		if (tableMap.containsKey("vat")) {
			sb.append("<div class='td4x' group='nogroup'").append(" ref='").append(ref.toString()).append("'>");
			sb.append("<div>").append("VC Arbitration Table").append("</div>");
			sb.append("<div style='color:blue;'>").append("-- -- -- --").append("</div>");
		}else{
			sb.append("<div class='td4x-rsvd' group='nogroup'").append(" ref='").append(ref.toString()).append("'>");
			sb.append("<div>").append("VC Arbitration Table *").append("</div>");
			sb.append("<div style='color:blue;'>").append("-- -- -- --").append("</div>");
		}
		sb.append("</div>");	
		sb.append("</div><!--vat tr closer-->");
		sb.append("<div style=\"clear:both;\"></div>");

		sb.append("<div class='tr'>");
		table = tableMap.get("pat_0");
		ref = generateTableRef(device, cp, fileName, type, id, 0x38, 0x3B, 0, table, false);	

		if (tableMap.containsKey("pat_0")) {
			sb.append("<div class='td4x' group='nogroup'").append(" ref='").append(ref.toString()).append("'>");
			sb.append("<div>").append("Port Arbitration Table (0)").append("</div>");
			sb.append("<div style='color:blue;'>").append("-- -- -- --").append("</div>");
		}else{
			sb.append("<div class='td4x-rsvd' group='nogroup'").append(" ref='").append(ref.toString()).append("'>");
			sb.append("<div>").append("Port Arbitration Table (0)*").append("</div>");
			sb.append("<div style='color:blue;'>").append("-- -- -- --").append("</div>");
		}
		sb.append("</div>");	
		sb.append("</div><!--pat_0 tr closer-->");		
		sb.append("<div style=\"clear:both;\"></div>");
		
		if (n>0) {
			for (int i=1; i<=n; i++) {
				sb.append("<div class='tr'>");
				table = tableMap.get("pat_"+i);
				// Every extra port table links to the same 0x40..0x43 range, told apart by its
				// index i and the dynamic flag.
				ref = generateTableRef(device, cp, fileName, type, id, 0x40, 0x43, i, table, true);	

				if (tableMap.containsKey("pat_"+i)) {
					sb.append("<div class='td4x' group='nogroup'").append(" id='").append(device.getSafeId()).append("_pat_").append(i).append("' ref='").append(ref.toString()).append("'>");
					sb.append("<div>").append("Port Arbitration Table (").append(i).append(")").append("</div>");
					sb.append("<div style='color:blue;'>").append("-- -- -- --").append("</div>");
				}else{
					sb.append("<div class='td4x-rsvd' group='nogroup'").append(" ref='").append(ref.toString()).append("'>");
					sb.append("<div>").append("Port Arbitration Table (").append(i).append(")*").append("</div>");
					sb.append("<div style='color:blue;'>").append("-- -- -- --").append("</div>");
				}
				sb.append("</div>");	
				sb.append("</div><!--pat_i closer-->");						
				sb.append("<div style=\"clear:both;\"></div>");
			}
		}
		
		sb.append("</div><!--table closer-->");

		// row labels
		sb.append("<div class=\"noBorder\">");
		// Label rows match the table rows: index 0 is the VC table, 1 is port table 0 and i is
		// port table i-1.
		int rows = 2+n;
		for (int i=0; i<rows; i++) {
			if (i==0) {
				table = tableMap.get("vat");
				if (table!=null)
					sb.append(renderRowLabel(table.getStart().intValue()));
				else 
					sb.append("<div>").append("--").append("</div>");
			}else if (i==1) {
				table = tableMap.get("pat_0");
				if (table!=null)
					sb.append(renderRowLabel(table.getStart().intValue()));
				else 
					sb.append("<div>").append("--").append("</div>");
			}else {
				table = tableMap.get("pat_"+(i-1));
				if (table!=null)
					sb.append(renderRowLabel(table.getStart().intValue()));
				else 
					sb.append("<div>").append("--").append("</div>");
			}
		}

		sb.append("</div>");

		sb.append("<div style=\"clear:both;\"></div>");
		return sb.toString();
	}

	/**
	 * Builds the detail-pane link for a table row. The register key is written stop first:
	 * 0x30..0x33 becomes "51:48". Start, cell count and cell size are added only when a table was
	 * found.
	 */
	private StringBuffer generateTableRef(PCIDevice device,
			CapabilityPointer cp, String fileName, String type, String id,
			Integer regStart, Integer regStop, Integer i, ArborTable table, Boolean isDynamic) throws UnsupportedEncodingException {
		StringBuffer ref = new StringBuffer("/arbor/sysview?id=").append(id);
		ref.append("&filename=").append(URLEncoder.encode(fileName, "UTF-8"));
		ref.append("&window=pci");
		ref.append("&pane=detail");
		if (cp==null) {
			ref.append("&address=0");
		}else {
			ref.append("&address=").append(cp.getAddress());
		}
		ref.append("&bdf=").append(device.getId());
		ref.append("&type=").append(type);
		ref.append("&dynamic=").append(isDynamic?"true":"false");
		ref.append("&dynamicval=").append(i);
		ref.append("&regkey=").append(regStop+":"+regStart);
		ref.append("&regstart=").append(regStart);
		ref.append("&regstop=").append(regStop);
		ref.append("&table=true");
		if (table!=null) {
			ref.append("&table_start=").append(table.getStart());
			ref.append("&table_cells=").append(table.getCellCount());
			ref.append("&table_cell_size=").append(table.getCellSize());
		}		
		return ref;
	}

	/**
	 * Builds a raw data table (similar to the hex viewer) for the given device.
	 * @return the html markup of the table
	 */
	public String buildRawTable(Integer cellSize, String direction, Integer tableWidth, PCIDevice device) {

		StringBuilder sb = new StringBuilder();
		// 15 pixels per byte, so a 4-byte cell is 60 wide.
		Integer columnWidth = cellSize*15;	
		Integer rowHeaderWidth = 45;
		// Determine how many columns can be displayed based on the availableWidth
		Integer newColumnsCount = (tableWidth - rowHeaderWidth) / columnWidth;
		// The count snaps down to 8, 16, 32 or 64, with 8 as the floor; 128 or more stays as
		// computed. Example: a width of 1000 with 4-byte cells gives (1000-45)/60 = 15, hence 8
		// columns.
		if (newColumnsCount < 8) {
			newColumnsCount = 8;
		} else if (newColumnsCount >= 8 && newColumnsCount < 16) {
			newColumnsCount = 8;
		} else if (newColumnsCount >= 16 && newColumnsCount < 32) {
			newColumnsCount = 16;
		} else if (newColumnsCount >= 32 && newColumnsCount < 64) {
			newColumnsCount = 32;
		} else if (newColumnsCount >= 64 && newColumnsCount < 128) {
			newColumnsCount = 64;
		}

		Integer bytesInRow = newColumnsCount*cellSize;
		// Always equal to newColumnsCount, since bytesInRow was built from it.
		Integer cellsPerRow = bytesInRow/cellSize;

		sb.append("<table class=\"rawdata\">");
		sb.append("<thead>");
		sb.append("<tr id=\"rawHeader\"><th>&nbsp;&nbsp;&nbsp;</th>");

		// Output a header for each column.
		for(int col=0; col<newColumnsCount; col++) {
			// The header is the byte offset of the column's cell. Left direction counts up (0, 4,
			// ... 0x1C for 8 four-byte columns), otherwise it counts down to 0.
			int header = (newColumnsCount-col-1)*cellSize;
			if (direction.equalsIgnoreCase("left")) {
				header = col*cellSize;
			}
			sb.append(String.format("<th width='%d'>%02X</th>", (cellSize==1)?columnWidth:columnWidth+1, header));
		}

		sb.append("</tr>");
		sb.append("</thead>");

		sb.append("<tbody>");
		int bufferLength = device.getBuffer().length;
		// Only the first 256 bytes are shown when nothing is present beyond them
		if(device.getBuffer()[256]==null) {
			bufferLength=256;
		}
		// Example: 256 bytes of 4-byte cells with 8 per row give 64 cells in 8 rows of 32 bytes.
		Integer numCells = bufferLength/cellSize;
		Integer numOfRows = numCells/cellsPerRow;

		int rowStartingAddress = 0;
		// Output n rows, where n is determined by the user-selected cell size
		for (int row=0; row<numOfRows; row++) {
			sb.append(String.format("<tr><th>%03X</th>", rowStartingAddress));
			if (direction.equalsIgnoreCase("left")) {
				for (int j=0; j<cellsPerRow; j++) {
					int i = rowStartingAddress+j*cellSize;
					sb.append(String.format("<td width='%d' ref='%s'>", columnWidth, i));
					// Bytes are written highest address first, so a 2- or 4-byte cell reads as a
					// little-endian value.
					if (cellSize==4) {
						sb.append(String.format("%02X", device.getBuffer()[i+3]));
						sb.append(String.format("%02X", device.getBuffer()[i+2]));
						sb.append(String.format("%02X", device.getBuffer()[i+1]));
						sb.append(String.format("%02X", device.getBuffer()[i]));
					}else if (cellSize==2) {
						sb.append(String.format("%02X", device.getBuffer()[i+1]));
						sb.append(String.format("%02X", device.getBuffer()[i]));
					}else if (cellSize==1) {
						sb.append(String.format("%02X", device.getBuffer()[i]));
					}

					sb.append("</td>");
				}				
			}else{				
				// Right direction reverses the cells so the lowest address sits at the right edge
				// of the row.
				for (int j=cellsPerRow-1; j>=0; j--) {
					int i = rowStartingAddress+j*cellSize;
					sb.append(String.format("<td width='%d' ref='%s'>", columnWidth, i));
					if (cellSize==4) {
						sb.append(String.format("%02X", device.getBuffer()[i+3]));
						sb.append(String.format("%02X", device.getBuffer()[i+2]));
						sb.append(String.format("%02X", device.getBuffer()[i+1]));
						sb.append(String.format("%02X", device.getBuffer()[i]));
					}else if (cellSize==2) {
						sb.append(String.format("%02X", device.getBuffer()[i+1]));
						sb.append(String.format("%02X", device.getBuffer()[i]));
					}else if (cellSize==1) {
						sb.append(String.format("%02X", device.getBuffer()[i]));
					}

					sb.append("</td>");
				}				
			}
			sb.append("</tr>");
			rowStartingAddress+=bytesInRow;
		}

		sb.append("</tbody>");
		sb.append("</table>");

		return sb.toString();

	}

	/**
	 * Gets a status marker telling whether the given {@link PCIDevice}
	 * has been modified in the system.
	 * 
	 * @param device the given {@link PCIDevice}
	 * @return A span marked either "diff" or "ok" for the device's status.
	 */
	public String createDiffNotifier(PCIDevice device) {

		// Depends only on the device's own diff flag.
		if(device.hasDiff()){
			return "<span class=\"Messages diff\"></span>";
		}
		return "<span class=\"Messages ok\">OK</span>";
	}

	/**
	 * Gets an error or warning marker for the given {@link PCIDevice}. If the 
	 * given {@link PCIDevice} does not have any errors, a blank string is returned.
	 * 
	 * @param device the given {@link PCIDevice} to be tested for failures.
	 * @param fileName the opened system whose check results are used
	 * @return A {@link String} with the error count or an empty string if no warnings
	 * or errors for the given {@link PCIDevice} exist.
	 */
	public String createDeviceErrorNotifier(PCIDevice device, String fileName) {

		// The cache maps each opened file name to that file's check results, keyed by element key.
		// A failed lookup returns an empty marker.
		WebCacheProvider cacheProvider = ((WebCacheProvider) WebFactory.getBean("webCacheProvider"));
		Map<String, List<ArborCheckResult>> resultsMap = null;
		try {

			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<ArborCheckResult>>> allOpenedSystemsResults = (Map<String, Map<String, List<ArborCheckResult>>>) 
			cacheProvider.getConfigFromCache("allOpenedSystemsResultMaps");

			if(null != allOpenedSystemsResults) {

				resultsMap = allOpenedSystemsResults.get(fileName);
			}
		} catch (Exception e) {

			e.printStackTrace();
			return "";
		} 

		int errorCount = 0;
		// Starts from the severity parsed from "" and keeps the highest one seen, by compareTo.
		ArborCheckResult.ErrorSeverity severity = ArborCheckResult.ErrorSeverity.fromString("");
		if(null != resultsMap) {

			String elementKey = device.getId();
			Set<String> keys = resultsMap.keySet();
			for(String key : keys) {

				// Matching by prefix on the device id counts results for every address, register
				// and field of the device.
				if(key.startsWith(elementKey)) {

					List<ArborCheckResult> results = resultsMap.get(key);
					for(ArborCheckResult res : results) {

						// Only PCI-type results count, so other check types never raise the
						// marker.
						if(ArborCheckResult.TYPE_PCI.equalsIgnoreCase(res.getType())) {

							errorCount++;
							if(res.getSeverity().compareTo(severity) > 0) {

								severity = res.getSeverity();
							}
						}
					}
				}
			}
		}
		
		if(errorCount > 0) {
			StringBuilder error = new StringBuilder("<span src=\"\" class=\"Messages ");
			// The severity name becomes a CSS class. Example: three results show " 3! ".
			error.append(severity).append("\"> ").append(String.valueOf(errorCount)).append("! ").append("</span>");
			return error.toString();
		}
		return "";
	}

	/**
	 * Gets an error or warning marker for a given {@link CapabilityPointer} or offset, {@link ArborRegister}
	 * and {@link ArborField} of the given {@link PCIDevice}. When no register is given, all errors at the
	 * capability or offset are counted.
	 * <p> 
	 * If no errors are found an empty string is returned.
	 * 
	 * @param device the {@link PCIDevice} 
	 * @param obj the {@link CapabilityPointer} or offset as a {@link String}
	 * @param register the {@link ArborRegister}
	 * @param field the {@link ArborField}
	 * @param fileName the opened system whose check results are used
	 * 
	 * @return The error count marker if any errors exist, a blank string otherwise.
	 */
	public String createErrorNotifier(PCIDevice device, Object obj, ArborRegister register, ArborField field, String fileName) {

		WebCacheProvider cacheProvider = ((WebCacheProvider) WebFactory.getBean("webCacheProvider"));
		Map<String, List<ArborCheckResult>> resultsMap = null;
		String offset = "0";
		int address = 0;
		try {

			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<ArborCheckResult>>> allOpenedSystemsResults = (Map<String, Map<String, List<ArborCheckResult>>>) 
			cacheProvider.getConfigFromCache("allOpenedSystemsResultMaps");

			if(null != allOpenedSystemsResults) {

				resultsMap = allOpenedSystemsResults.get(fileName);
			}
		} catch (Exception e) {

			e.printStackTrace();
			return "";
		} 
		CapabilityPointer cp = null;
		if(null != obj) {

			// obj is taken as a CapabilityPointer when its class name contains "Capability",
			// otherwise as a decimal offset string; an empty string means offset 0.
			if(obj.getClass().toString().contains("Capability")) {

				cp = (CapabilityPointer) obj;
			} else {
				offset = (String) obj;
				if(offset.isEmpty()) {
					offset = "0";
				}
			}
		}
		address = cp == null ? Integer.parseInt(offset) : cp.getAddress();

		int errorCount = 0;
		ArborCheckResult.ErrorSeverity severity = ArborCheckResult.ErrorSeverity.fromString("");
		if(null != resultsMap) {

			// With no register the key keeps only its first two "*"-separated parts and a trailing
			// "*". Every result for that device and address then matches the prefix.
			String elementKey = createKey(device, address, register, field);
			if(null == register) {

				String[] stb = StringUtils.split(elementKey, "*");
				elementKey = stb[0] + "*" + stb[1] + "*";
			}
			Set<String> keys = resultsMap.keySet();
			for(String key : keys) {

				if(key.startsWith(elementKey)) {

					List<ArborCheckResult> results = resultsMap.get(key);
					for(ArborCheckResult res : results) {

						if(ArborCheckResult.TYPE_PCI.equalsIgnoreCase(res.getType())) {

							errorCount++;
							if(res.getSeverity().compareTo(severity) > 0) {

								severity = res.getSeverity();
							}
						}
					}
				}
			}
		}

		if(errorCount > 0) {
			StringBuilder error = new StringBuilder("<span src=\"\" class=\"errorMessage Messages ");
			error.append(severity).append("\"> ").append(String.valueOf(errorCount)).append("! ").append("</span>");
			return error.toString();
		}
		return "";
	}

	/**
	 * Gets the error or warning descriptions for a given {@link CapabilityPointer} or offset,
	 * {@link ArborRegister} and {@link ArborField} of the given {@link PCIDevice}.
	 * <p>
	 * If no errors are found an empty string is returned.
	 * 
	 * @param device the {@link PCIDevice}
	 * @param obj the {@link CapabilityPointer} or offset as a {@link String}
	 * @param register the {@link ArborRegister}
	 * @param field the {@link ArborField}
	 * @param fileName the opened system whose check results are used
	 * 
	 * @return The errors or warning messages if any errors exist, a blank string otherwise.
	 */
	public String createErrorDescriptions(PCIDevice device, Object obj, ArborRegister register, ArborField field, String fileName) {

		WebCacheProvider cacheProvider = ((WebCacheProvider) WebFactory.getBean("webCacheProvider"));
		Map<String, List<ArborCheckResult>> resultsMap = null;
		String elementKey = "";
		String offset = "0";
		int address = 0;
		try {

			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<ArborCheckResult>>> allOpenedSystemsResults = (Map<String, Map<String, List<ArborCheckResult>>>) 
			cacheProvider.getConfigFromCache("allOpenedSystemsResultMaps");

			if(null != allOpenedSystemsResults) {

				resultsMap = allOpenedSystemsResults.get(fileName);
			}
		} catch (Exception e) {

			e.printStackTrace();
			return "";
		} 
		CapabilityPointer cp = null;
		if(null != obj) {

			if(obj.getClass().toString().contains("Capability")) {

				cp = (CapabilityPointer) obj;
			} else {
				offset = (String) obj;
				if(offset.isEmpty()) {
					offset = "0";
				}
			}
		}
		address = cp == null ? Integer.parseInt(offset) : cp.getAddress();

		int errorCount = 0;
		if(null != resultsMap) {

			// Unlike createErrorNotifier, only the exact key counts, so results filed under a
			// longer key at the same address are not listed.
			elementKey = createKey(device, address, register, field);
			String fieldId = "";
			StringBuffer errors = new StringBuffer();
			if(resultsMap.containsKey(elementKey)) {

				List<ArborCheckResult> results = resultsMap.get(elementKey);
				for(ArborCheckResult res : results) {

					// Overwritten per result, so the wrapper id comes from the last result in the
					// list.
					fieldId = res.getId() + "_" + res.getFieldStart();
					errorCount++;
					errors.append("<div class=\"Errors ").append(res.getSeverity()).append("\"> ").append(res.getDescription())
					.append("</div>");
				}
			}

			if(errorCount > 0) {
				StringBuilder error = new StringBuilder("<div id=\"").append(fieldId).append("\" style=\"padding-bottom:10px\">");
				error.append(String.valueOf(errors)).append("</div>");
				return error.toString();
			}
		}
		return "";
	}

	/**
	 * Builds the lookup key for check results through ArborCheckResult.createKey. It passes the
	 * device id, the offset in decimal, the register start in lowercase hex with an "h" suffix (16
	 * becomes "10h") and the field start in hex without a suffix. The value passed is the field's
	 * value when a field is given, the whole register's otherwise, and null with no register. A
	 * null device yields "error".
	 */
	private String createKey(PCIDevice device, int offset, ArborRegister register, ArborField field) {

		String bdf = "";
		String regStartHex = "";
		String fieldStartHex = "";
		Long fieldValue = null;
		if(null != device) {

			bdf = device.getId();
			String startAddress = String.valueOf(offset);
			if(null != register) {

				regStartHex = Long.toHexString(register.getStart()).concat("h"); 
				fieldValue = device.getRegisters(register.getStart(), register.getStop(), offset);
				if(null != field) {

					fieldStartHex = Integer.toHexString(field.getStart());
					fieldValue = device.getRegisterAndField(
							register.getStart(), register.getStop(), field.getStart(), field.getStop(), offset);
				}
			} 

			return ArborCheckResult.createKey(bdf, startAddress, regStartHex, fieldStartHex, fieldValue);

		}
		return "error";
	}
}
