/*
 * Holds a register-field test: a register bit range, a field bit range, an expected value and an
 * optional mask, plus a not-equal flag and a cap id. Ranges arrive either as integers or as
 * "stop:start" strings that the second constructor splits and parses.
 */
package com.rentalor.arbor.domain;

import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;

import java.io.Serializable;

public class ArborRegisterFieldTest extends ArborTest implements Serializable {
	
	protected Integer registerStart;
	protected Integer registerStop;
	protected Integer fieldStart;
	protected Integer fieldStop;
	protected Long testValue;
	protected Long bitMask;
	/**
	 * Defaults to false, so a test expects equality unless setNotEqual(true) is called.
	 */
	protected Boolean notEqual = false;
	protected String capId;

	public ArborRegisterFieldTest(TestTypeEnum testType, Integer registerStart, Integer registerStop, Integer fieldStart, Integer fieldStop, Long testValue) {
		super(testType);
		this.registerStart = registerStart;
		this.registerStop = registerStop;
		this.fieldStart = fieldStart;
		this.fieldStop = fieldStop;
		this.testValue = testValue;
		
	}
	
	public ArborRegisterFieldTest(TestTypeEnum testType, String register, String field, String value, String mask) {
		super(testType);
		
		// Range strings are written high bit first: "7:4" yields start 4 and stop 7, while a
		// single number such as "3" makes start and stop both 3.
		String[] regParts = StringUtils.split(register, ":");
		String[] fieldParts = StringUtils.split(field, ":");
		
		if (regParts.length == 1) {
			this.registerStart = Integer.parseInt(regParts[0]);
			this.registerStop = this.registerStart;
		} else {
			this.registerStart = Integer.parseInt(regParts[1]);
			this.registerStop = Integer.parseInt(regParts[0]);
		}

		if (fieldParts.length == 1) {
			this.fieldStart = Integer.parseInt(fieldParts[0]);
			this.fieldStop = this.fieldStart;
		} else {
			this.fieldStart = Integer.parseInt(fieldParts[1]);
			this.fieldStop = Integer.parseInt(fieldParts[0]);
		}
		
		// Value and mask are parsed only when Validator reports them non-empty and numeric;
		// otherwise testValue and bitMask stay null. Long.parseLong reads them as decimal.
		if (!Validator.isNullOrEmpty(value))
			if (Validator.isNumeric(value))
				this.testValue = Long.parseLong(value);
		
		if (!Validator.isNullOrEmpty(mask))
			if (Validator.isNumeric(mask))
				this.bitMask = Long.parseLong(mask);
	}

	public Integer getRegisterStart() {
		return registerStart;
	}

	public Integer getRegisterStop() {
		return registerStop;
	}

	public Integer getFieldStart() {
		return fieldStart;
	}

	public Integer getFieldStop() {
		return fieldStop;
	}

	public Long getTestValue() {
		return testValue;
	}

	public Long getBitMask() {
		return bitMask;
	}

	public void setBitMask(Long bitMask) {
		this.bitMask = bitMask;
	}

	public Boolean getNotEqual() {
		return notEqual;
	}

	public void setNotEqual(Boolean notEqual) {
		this.notEqual = notEqual;
	}

	public String getCapId() {
		return capId;
	}

	public void setCapId(String capId) {
		this.capId = capId;
	}
}
