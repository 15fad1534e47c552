/*
 * Response wrapper for the ValidateSoftware root element; the proxy unwraps it and returns the
 * inner CloudActivation from validateSoftware.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "validateSoftwareResult"
})
@XmlRootElement(name = "ValidateSoftwareResponse")
public class ValidateSoftwareResponse {

    // Declared as the concrete CloudActivation so that JAXB can instantiate it; JAXB cannot bind
    // the Activation interface directly.
    @XmlElement(name = "ValidateSoftwareResult", required = true)
    protected CloudActivation validateSoftwareResult;

    public CloudActivation getValidateSoftwareResult() {
        return validateSoftwareResult;
    }

    public void setValidateSoftwareResult(CloudActivation value) {
        this.validateSoftwareResult = value;
    }

}
