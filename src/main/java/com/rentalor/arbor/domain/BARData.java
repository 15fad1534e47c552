package com.rentalor.arbor.domain;

import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.Serializable;
import java.math.BigInteger;

import org.apache.velocity.VelocityContext;

/**
 * BARData
 * Describes a single BAR, optionally paired with a second BAR that
 * holds the upper 32 bits of a 64-bit BAR.
 */
public class BARData implements Serializable {
	// predefined data
	protected final String barTypes[] = {
			"MMIO",
			"IO"
		};
	/**
	 * Indexed by the prefetchable value, so 0 is non prefetchable and 1 is prefetchable; the
	 * abbreviated table below uses the same order.
	 */
	protected final String prefetchTypes[] = {
			"non prefetchable",
			"prefetchable"
		};
	protected final String prefetchAbbreviatedTypes[] = {
			"NP-",
			"P-"
		};
	/**
	 * Indexed by the bit count returned from getBarSizeValue; entry n is 2^n bytes, so index 12
	 * gives "4 KB" and the last index, 69, gives "512 EB".
	 */
	protected final String[] byteUnits = {
			"1 byte",
			"2 bytes",
			"4 bytes",
			"8 bytes",
			"16 bytes",
			"32 bytes",
			"64 bytes",
			"128 bytes",
			"256 bytes",
			"512 bytes",
			"1 KB",
			"2 KB",
			"4 KB",
			"8 KB",
			"16 KB",
			"32 KB",
			"64 KB",
			"128 KB",
			"256 KB",
			"512 KB",
			"1 MB",
			"2 MB",
			"4 MB",
			"8 MB",
			"16 MB",
			"32 MB",
			"64 MB",
			"128 MB",
			"256 MB",
			"512 MB",
			"1 GB",
			"2 GB",
			"4 GB",
			"8 GB",
			"16 GB",
			"32 GB",
			"64 GB",
			"128 GB",
			"256 GB",
			"512 GB",
			"1 TB",
			"2 TB",
			"4 TB",
			"8 TB",
			"16 TB",
			"32 TB",
			"64 TB",
			"128 TB",
			"256 TB",
			"512 TB",
			"1 PB",
			"2 PB",
			"4 PB",
			"8 PB",
			"16 PB",
			"32 PB",
			"64 PB",
			"128 PB",
			"256 PB",
			"512 PB",
			"1 EB",
			"2 EB",
			"4 EB",
			"8 EB",
			"16 EB",
			"32 EB",
			"64 EB",
			"128 EB",
			"256 EB",
			"512 EB"
	};

	protected Integer id;
	protected Long type;
	protected Long memSpaceEnable, ioSpaceEnable;
	protected Long prefetchable;
	protected Integer grouping;
	protected ArborRegister arborRegister; // Need to hold data for this register
	protected BARSizingData barSizingData;
	protected BARData secondBar;
	protected Long lowerAddressValue = 0l;
	protected Long upperAddressValue = 0l;

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		// Unboxes type, so this throws NullPointerException if setTypeValue was never called;
		// values other than 0 or 1 fall through to the text.
		if (type >= 0 && type <= 1) {
			return barTypes[type.intValue()];
		}
		return "Invalid Header Type";
	}

	/**
	 * @return the type
	 */
	public Long getTypeValue() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setTypeValue(Long type) {
		this.type = type;
	}

	public String getPrefetchable() {
		// Unboxes prefetchable and throws NullPointerException while it is unset.
		if (prefetchable >= 0 && prefetchable <= 1) {
			return prefetchTypes[prefetchable.intValue()];
		}
		return "Invalid Prefetchable";
	}

	public String getAbbreviatedPrefetchable() {
		if (prefetchable >= 0 && prefetchable <= 1) {
			return prefetchAbbreviatedTypes[prefetchable.intValue()];
		}
		return "Invalid Prefetchable";
	}

	/**
	 * @return the prefetchable value
	 */
	public Long getPrefetchableValue() {
		return prefetchable;
	}

	/**
	 * @param prefetchable the prefetchable value to set
	 */
	public void setPrefetchableValue(Long prefetchable) {
		this.prefetchable = prefetchable;
	}

	/**
	 * @return the grouping
	 */
	public Integer getGrouping() {
		return grouping;
	}

	/**
	 * @param grouping the grouping to set
	 */
	public void setGrouping(Integer grouping) {
		this.grouping = grouping;
	}

	/**
	 * @return the memSpaceEnable
	 */
	public Long getMemSpaceEnable() {
		return memSpaceEnable;
	}

	/**
	 * @param memSpaceEnable the memSpaceEnable to set
	 */
	public void setMemSpaceEnable(Long memSpaceEnable) {
		this.memSpaceEnable = memSpaceEnable;
	}

	/**
	 * @return the ioSpaceEnable
	 */
	public Long getIoSpaceEnable() {
		return ioSpaceEnable;
	}

	/**
	 * @param ioSpaceEnable the ioSpaceEnable to set
	 */
	public void setIoSpaceEnable(Long ioSpaceEnable) {
		this.ioSpaceEnable = ioSpaceEnable;
	}

	/**
	 * @return the barSizingData
	 */
	public BARSizingData getBarSizingData() {
		return barSizingData;
	}

	/**
	 * @param barSizingData the barSizingData to set
	 */
	public void setBarSizingData(BARSizingData barSizingData) {
		this.barSizingData = barSizingData;
	}

	/**
	 * @return the arborRegister
	 */
	public ArborRegister getArborRegister() {
		return arborRegister;
	}

	/**
	 * @param arborRegister the arborRegister to set
	 */
	public void setArborRegister(ArborRegister arborRegister) {
		this.arborRegister = arborRegister;
	}

	/**
	 * @return the secondBar
	 */
	public BARData getSecondBar() {
		return secondBar;
	}

	/**
	 * @param secondBar the secondBar to set
	 */
	public void setSecondBar(BARData secondBar) {
		this.secondBar = secondBar;
	}

	/**
	 * @return the lowerAddressValue
	 */
	public Long getLowerAddressValue() {
		return lowerAddressValue;
	}

	/**
	 * @param lowerAddressValue the lowerAddressValue to set
	 */
	public void setLowerAddressValue(Long lowerAddressValue) {
		this.lowerAddressValue = lowerAddressValue;
	}

	/**
	 * @return the upperAddressValue
	 */
	public Long getUpperAddressValue() {
		return upperAddressValue;
	}

	/**
	 * @param upperAddressValue the upperAddressValue to set
	 */
	public void setUpperAddressValue(Long upperAddressValue) {
		this.upperAddressValue = upperAddressValue;
	}

	public String getAddress() {
		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		// The upper dword is placed before the lower one so the two eight-digit hex strings read
		// as a single 64-bit address.
		String lowerDword = arborTool.getHex(lowerAddressValue, "00000000", 8);
		String upperDword = arborTool.getHex(upperAddressValue, "00000000", 8);
		return arborTool.chopLeadingZeroes(arborTool.formatRegisterHexType2(upperDword+lowerDword));
	}

	public String getLimitAddress() {
		BigInteger inBigInt = getLimitAddressValue();
		// Masking keeps only the low 32 bits of the limit in lower32bits.
		Long lower32bits   = inBigInt.longValue()               & 0xFFFFFFFFL;
        Long upper32bits   = inBigInt.shiftRight(32).longValue() & 0xFFFFFFFFFFFFFFFFL;
		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		String lowerDword = arborTool.getHex(lower32bits, "00000000", 8);
		String upperDword = arborTool.getHex(upper32bits, "00000000", 8);
		return arborTool.chopLeadingZeroes(arborTool.formatRegisterHexType2(upperDword+lowerDword));
	}

	public BigInteger getAddressValue() {
		// Example: upper 0x1 and lower 0xFE000000 give 0x1FE000000; a 32-bit BAR keeps upper at
		// its default of 0.
		return BigInteger.valueOf(upperAddressValue).shiftLeft(32).add(BigInteger.valueOf(lowerAddressValue));
	}

	public boolean hasAddress() {
		BigInteger address = getAddressValue();
		// Only the low 64 bits are checked, so a sum that is nonzero only above bit 63 counts as
		// having no address.
		return address.longValue() != 0;
	}

	/**
	 * Example: address 0xFE000000 with a size value of 25 gives 0xFE000000 + 0x2000000 - 1 =
	 * 0xFFFFFFFF.
	 */
	public BigInteger getLimitAddressValue() {
		// address + (1 << bar size) - 1
		return getAddressValue().add(BigInteger.valueOf(1).shiftLeft(getBarSizeValue()))
			.subtract(BigInteger.valueOf(1));
	}

	// Determines if we have all the information needed to correctly render the BAR
	// To be valid, we need the sizing data and the bar address loaded.
	public boolean isBarValid() {
		// Each check returns before the next one dereferences barSizingData or asks for the
		// address.
		if (barSizingData == null) return false;
		if (this.getBarSizingValue() == null) return false;
		Long sizingValue = barSizingData.getBarSizingValue();
		// A sizing readback of zero is treated as not sized.
		if (sizingValue == 0l) return false;
		// compareTo must return exactly 1, so a zero or negative combined address makes the BAR
		// invalid.
		if (getAddressValue().compareTo(BigInteger.valueOf(0))!=1) return false;
		return true;
	}

	// Determines if the BAR in question is enabled and has a non-zero address
	public boolean isBarEnabled() {
		if (isBarValid()) {
			Long sizingValue = barSizingData.getBarSizingValue();
			if (sizingValue == 0l) return false;
			if (getAddressValue().compareTo(BigInteger.valueOf(0))!=1) return false;
			// Type 0 depends on the memory enable flag and type 1 on the I/O enable flag; any
			// other type is reported as disabled.
			if (this.getTypeValue()==0) {
				return this.memSpaceEnable==1;
			} else if (this.getTypeValue()==1) {
				return this.ioSpaceEnable==1;
			}
		}
		return false;
	}

	// converts the two DWORDS
	public String getBarSizing() {
		Long lower32bits;
		Long upper32bits = 0l;
		// Throws NullPointerException when barSizingData is null; callers check it before calling.
		lower32bits = barSizingData.getBarSizingValue();
		if (this.getSecondBar() != null) {
			// Assumes the paired BAR has sizing data, otherwise this throws NullPointerException.
			upper32bits = getSecondBar().getBarSizingData().getBarSizingValue();
		}

		ArborBaseTool arborTool = new ArborBaseTool(new VelocityContext());
		String lowerDword = arborTool.getHex(lower32bits, "00000000", 8);
		String upperDword = arborTool.getHex(upper32bits, "00000000", 8);
		return arborTool.chopLeadingZeroes(arborTool.formatRegisterHexType2(upperDword+lowerDword));
	}
	
	/**
	 * BARSizing is by name weird to record BAR size.
	 * The BARSizing register contains a 32-bit value that is the
	 * BAR size bit-flipped. So a size of 4GB is 0xffffffff and (upper bound 0x0 0xfffffff, because obviously other bits will be used from the BAR and must be masked)
	 * The idea of that is that you read the sizing in and bit flip and add one 
	 * in memory to get the size in bytes/ need to subtract 1 if you bit-flip right
	 * away.
	 */
	// returns the value found in BarSizing register
	public BigInteger getBarSizingValue() {
		BigInteger barBig = BigInteger.valueOf(0);
		if (barSizingData != null)
			barBig = BigInteger.valueOf(barSizingData.getBarSizingValue());
		if (this.getSecondBar() != null) {
			Long secondBarValue = 0l;
			if (this.getSecondBar().getBarSizingData() != null)
				secondBarValue = this.getSecondBar().getBarSizingData().getBarSizingValue();
			// The paired BAR supplies bits 32 to 63 of the combined sizing value.
			BigInteger upper32bits = BigInteger.valueOf(secondBarValue).shiftLeft(32);
			barBig = barBig.add(upper32bits);
			System.out.println(barBig.toString(16));
		}
		return barBig;
	}

	public Short getBarSizeValue() { 
		BigInteger barBig = getBarSizingValue();
		Short barSize = 0;

		// Invalid BARs return size 0, so getBarSize reports "1 byte" for them.
		if (!isBarValid()) return barSize;
		// Bits 0 to 3 of a memory BAR carry type flags, and bits 0 to 1 of an I/O BAR, so the scan
		// skips set bits at or below this index.
		int upperLimit = 3; // 4 regular bits,
		// upperLimit is upper bound for bit-scan. Default is a 32-bit BAR.
		if (this.type==1) {
			// IO
			upperLimit = 1; // mask with 11b
		}
		
		// Returns the index of the lowest set bit above upperLimit, which is log2 of the size.
		// Example: 0xFE000000 has bit 25 as its lowest set bit, giving 32 MB. If no such bit is
		// set, the result is 64.
		for (int i=0; i<64; i++) {
			if ((barBig.testBit(i) == true) && (i > upperLimit)) {
				return barSize;
			}
			barSize++;
		}

		return barSize;
	}
	
	public String getBarSize() {
		Short barSizeIndex = getBarSizeValue();
		// Indices 0 to 64 all fall inside the 70-entry byteUnits table.
		if (barSizeIndex >= 0 && barSizeIndex<= 64) {
			return byteUnits[barSizeIndex];
		} else {
			return "Invalid Bar Sizing";
		}
	}
}
