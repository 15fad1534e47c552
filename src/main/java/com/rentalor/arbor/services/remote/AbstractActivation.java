/*
 * Empty abstract base giving CloudActivation the Activation contract, adding no behaviour.
 */
package com.rentalor.arbor.services.remote;

public abstract class AbstractActivation implements Activation {
}
