/*
 * Declares an empty response type with no fields or methods.
 */
package com.rentalor.arbor.response;

public class VersionResponse {
}
