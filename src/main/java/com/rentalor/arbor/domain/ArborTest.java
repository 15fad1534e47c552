/*
 * Base for tests, each tagged at construction with a TestTypeEnum that subclasses pass up and
 * getTestTypeEnum reports.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public abstract class ArborTest implements Serializable {
	
	public enum TestTypeEnum {
		REGISTERFIELD,
		HEADERTYPE,
		DEVICETYPE
	}
	
	protected TestTypeEnum			testTypeEnum;
	
	protected ArborTest(TestTypeEnum testTypeEnum) {
		this.testTypeEnum = testTypeEnum;
	}
	
	public TestTypeEnum getTestTypeEnum() {
		return this.testTypeEnum;
	}
}
