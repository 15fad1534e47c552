/*
 * JAXB-bound value holder for an advertisement, and the payload that getAdvertisement returns.
 * With field access, url, image and parameter map to XML elements in that order.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Advertisement", propOrder = {
    "url",
    "image",
    "parameter"
})
public class Advertisement {

    @XmlElement(name = "URL")
    protected String url;
    // This field has no annotation, so JAXB uses the field name image as the element name, and a
    // byte array is carried as base64 binary content.
    protected byte[] image;
    @XmlElement(name = "Parameter")
    protected String parameter;

    public String getURL() {
        return url;
    }

    public void setURL(String value) {
        this.url = value;
    }

    // Returns the stored array itself, so changes the caller makes to it show up in this object.
    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] value) {
        this.image = value;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String value) {
        this.parameter = value;
    }

}
