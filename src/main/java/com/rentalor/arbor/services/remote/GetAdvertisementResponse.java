/*
 * Response wrapper for the GetAdvertisement root element; the service proxy unwraps it and hands
 * the inner Advertisement to the caller of getAdvertisement.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getAdvertisementResult"
})
@XmlRootElement(name = "GetAdvertisementResponse")
public class GetAdvertisementResponse {
    // required = true makes the generated schema declare this element mandatory, with minOccurs of
    // one.
    @XmlElement(name = "GetAdvertisementResult", required = true)
    protected Advertisement getAdvertisementResult;

    public Advertisement getGetAdvertisementResult() {
        return getAdvertisementResult;
    }

    public void setGetAdvertisementResult(Advertisement value) {
        this.getAdvertisementResult = value;
    }

}
