/*
 * Serializable subtype of BARInfo that adds no fields or behaviour of its own.
 */
package com.rentalor.arbor.domain;

import java.io.Serializable;

public class VfBARInfo extends BARInfo implements Serializable {
	
}
