/*
 * Empty abstract base giving CloudVersion the Version contract, adding no behaviour.
 */
package com.rentalor.arbor.services.remote;

public abstract class AbstractVersion implements Version {
}
