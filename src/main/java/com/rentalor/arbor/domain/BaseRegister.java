/*
 * Empty class that declares no fields, methods or constructors of its own.
 */
package com.rentalor.arbor.domain;

public class BaseRegister {
}
