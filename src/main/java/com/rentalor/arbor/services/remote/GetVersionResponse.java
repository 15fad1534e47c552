/*
 * Response wrapper for the GetVersion root element; the proxy unwraps it and returns the inner
 * CloudVersion from getVersion.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getVersionResult"
})
@XmlRootElement(name = "GetVersionResponse")
public class GetVersionResponse {
    // Typed as the concrete CloudVersion, so JAXB knows which class to instantiate for this
    // element.
    @XmlElement(name = "GetVersionResult", required = true)
    protected CloudVersion getVersionResult;

    public CloudVersion getGetVersionResult() {
        return getVersionResult;
    }

    public void setGetVersionResult(CloudVersion value) {
        this.getVersionResult = value;
    }

}
