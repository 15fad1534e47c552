/*
 * Holds base and limit addresses for three ranges (IO, non-prefetchable memory and prefetchable
 * memory) and turns them into hex display strings, rounded sizes and validity flags. The IO and
 * non-prefetch pairs are Longs that start at 0. The prefetch pair is a BigInteger assembled from
 * separate lower and upper halves, and it stays null until its two-argument setter runs. Each
 * string getter builds a new ArborBaseTool around a fresh VelocityContext and passes the hex text
 * through getHex, formatRegisterHexType2 and chopLeadingZeroes.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.utils.ArborBaseTool;

import java.io.Serializable;
import java.math.BigInteger;

import org.apache.velocity.VelocityContext;

public  class AddressData implements Serializable{
	
	/**
	 * With these 0L defaults a new object has base equal to limit, so both range checks return
	 * false and the size getters return "0 KB" and "0 MB".
	 */
	protected Long ioAddressValue = 0L;
	protected Long ioLimitAddressValue = 0L;
	protected Long npAddressValue = 0L;
	protected Long npLimitAddressValue = 0L;
	
	/**
	 * Null until setpAddressValue or setpLimitAddressValue runs; getpAddress, getpLimitAddress and
	 * getPrefetchMemSizeMb dereference them and throw NullPointerException while they are null.
	 */
	protected BigInteger pAddressValue;
	protected BigInteger pLimitAddressValue;
	
	
	public AddressData() {}


	public String getIoAddress() {
		Long mask = ~0L;
		Long lowerIOAddress = ioAddressValue & mask;	
		ArborBaseTool vm = new ArborBaseTool(new VelocityContext());
		// The pad text and width match in all four single-value getters; the result always goes
		// through formatRegisterHexType2 and then chopLeadingZeroes.
		String hexString = vm.getHex(lowerIOAddress, "00000000", 8);
		return vm.chopLeadingZeroes(vm.formatRegisterHexType2(hexString));
	}
	


	public Long getIoAddressValue() {
		return ioAddressValue;
	}
	public void setIoAddressValue(Long ioAddressValue) {
		this.ioAddressValue = ioAddressValue;
	}
	
	public String getIoLimitAddress() {
		Long mask = ~0L;
		Long lowerIOAddress = ioLimitAddressValue & mask;	
		ArborBaseTool vm = new ArborBaseTool(new VelocityContext());
		String hexString = vm.getHex(lowerIOAddress, "00000000", 8);
		return vm.chopLeadingZeroes(vm.formatRegisterHexType2(hexString));
	}

	public Long getIoLimitAddressValue() {
		return ioLimitAddressValue;
	}

	public void setIoLimitAddressValue(Long ioLimitAddressValue) {
		this.ioLimitAddressValue = ioLimitAddressValue;
	}

	public String getNpAddress() {
		Long mask = ~0L;
		Long lowerNPAddress = npAddressValue & mask;	
		ArborBaseTool vm = new ArborBaseTool(new VelocityContext());
		String hexString = vm.getHex(lowerNPAddress, "00000000", 8);
		return vm.chopLeadingZeroes(vm.formatRegisterHexType2(hexString));
	}

	public Long getNpAddressValue() {
		return npAddressValue;
	}

	public void setNpAddressValue(Long npAddressValue) {
		this.npAddressValue = npAddressValue;
	}

	public String getNpLimitAddress() {
		Long mask = ~0L;
		Long lowerNPAddress = npLimitAddressValue & mask;	
		ArborBaseTool vm = new ArborBaseTool(new VelocityContext());
		String hexString = vm.getHex(lowerNPAddress, "00000000", 8);
		return vm.chopLeadingZeroes(vm.formatRegisterHexType2(hexString));
	}

	public Long getNpLimitAddressValue() {
		return npLimitAddressValue;
	}

	public void setNpLimitAddressValue(Long npLimitAddressValue) {
		this.npLimitAddressValue = npLimitAddressValue;
	}

	public String getpAddress() {
		Long mask = ~0L;
		Long lowerPAddress = pAddressValue.longValue() & mask;	
		// The upper text is built from the bits above 32 and placed before the lower text, so the
		// joined string reads most significant part first.
		Long upperPAddress = pAddressValue.shiftRight(32).longValue() & mask;		
		ArborBaseTool vm = new ArborBaseTool(new VelocityContext());
		String lowerHexString = vm.getHex(lowerPAddress, "00000000", 8);
		String upperHexString = vm.getHex(upperPAddress, "00000000", 8);
		
		return vm.chopLeadingZeroes(vm.formatRegisterHexType2(upperHexString + lowerHexString));
	}

	public BigInteger getpAddressValue() {
		return pAddressValue;
	}

	/**
	 * Lower must be non-null, because BigInteger.valueOf unboxes it; a null upper counts as 0.
	 * Example: upper 1 and lower 0x10 give (1 << 32) + 16 = 0x100000010.
	 */
	public void setpAddressValue(Long lowerAddressValue, Long upperAddressValue) {
		if(upperAddressValue == null){
			upperAddressValue = 0L;
		}
		
		this.pAddressValue = BigInteger.valueOf(upperAddressValue).shiftLeft(32).add(BigInteger.valueOf(lowerAddressValue));
	}

	public String getpLimitAddress() {
		Long mask = ~0L;
		Long lowerPAddress = pLimitAddressValue.longValue() & mask;	
		Long upperPAddress = pLimitAddressValue.shiftRight(32).longValue() & mask;		
		ArborBaseTool vm = new ArborBaseTool(new VelocityContext());
		String lowerHexString = vm.getHex(lowerPAddress, "00000000", 8);
		String upperHexString = vm.getHex(upperPAddress, "00000000", 8);
		
		return vm.chopLeadingZeroes(vm.formatRegisterHexType2(upperHexString + lowerHexString));

	}

	public BigInteger getpLimitAddressValue() {
		return pLimitAddressValue;
	}

	public void setpLimitAddressValue(Long lowerLimitAddressValue, Long upperLimitAddressValue) {
		if(upperLimitAddressValue == null){
			upperLimitAddressValue = 0L;
		}
		this.pLimitAddressValue = BigInteger.valueOf(upperLimitAddressValue).shiftLeft(32).add(BigInteger.valueOf(lowerLimitAddressValue));
	}
	
	public String getIoSizeKb(){
		// Difference divided by 1024 and rounded: base 0x1000 and limit 0x1FFF give 4095 / 1024 ≈
		// 3.999, which is "4 KB". A limit below base gives a negative result and "Not Used"; equal
		// values give "0 KB".
		Long ioSizeKb = Math.round( (ioLimitAddressValue - ioAddressValue) / 1024.00);
		if(ioSizeKb < 0){
			return "Not Used";
		}else{
			return ioSizeKb + " KB";
		}
	}
	
	public String getNonPrefetchMemSizeMb(){
		// Divides by 1024000, not 1024 * 1024: a difference of 2097151 gives 2.048, which rounds
		// to "2 MB".
		Long npSizeMb = Math.round( (npLimitAddressValue - npAddressValue) / 1024000.00);
		if(npSizeMb < 0){
			return "Not Used";
		}else{
			return npSizeMb + " MB";
		}
	}
	
	public String getPrefetchMemSizeMb(){
		// Subtracts as BigInteger and converts to double only for the division, so both prefetch
		// values must already be set.
		BigInteger bigPSize = pLimitAddressValue.subtract(pAddressValue);
		Long pSizeMb = Math.round(bigPSize.doubleValue() / 1024000.00);
		if(pSizeMb < 0){
			return "Not Used";
		}else{
			return pSizeMb + " MB";
		}
		
	}

	public boolean isIoRangeValid(){
		return ioAddressValue < ioLimitAddressValue;
	}
	
	public boolean isMemoryRangeValid(){
		return npAddressValue < npLimitAddressValue;
	}
	
	public boolean isPrefetchMemoryRangeValid(){
		
		boolean valid = false;
		if(this.pAddressValue != null && this.pLimitAddressValue != null){
			int compareResult = pAddressValue.compareTo(pLimitAddressValue);
			// BigInteger.compareTo returns -1, 0 or 1, so this is a strict base-below-limit test;
			// a null in either value leaves the result false instead of throwing.
			valid = compareResult == -1;
		}

		return valid;
	}
	
	
}
