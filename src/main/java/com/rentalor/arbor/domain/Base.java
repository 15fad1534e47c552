/*
 * Empty class; BaseDevice extends it but inherits no fields or methods.
 */
package com.rentalor.arbor.domain;

public class Base {
}
