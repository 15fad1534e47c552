/*
 * Concrete Version that JAXB fills from the GetVersion reply, which WebServiceSoap.getVersion
 * returns. The four version and download values and the parameter are strings bound to capitalised
 * XML elements in propOrder sequence, and the accessors only read and replace those fields.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access JAXB reads and writes the fields directly; the schema type is named Version,
 * matching ObjectFactory.createVersion.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Version", propOrder = {
    "appVersionNumber",
    "decodeVersionNumber",
    "appDownloadPath",
    "decodeDownloadPath",
    "parameter"
})
public class CloudVersion extends AbstractVersion {

    // Version numbers stay as raw text; no comparison or parsing happens in this class.
    @XmlElement(name = "AppVersionNumber")
    protected String appVersionNumber;
    @XmlElement(name = "DecodeVersionNumber")
    protected String decodeVersionNumber;
    @XmlElement(name = "AppDownloadPath")
    protected String appDownloadPath;
    @XmlElement(name = "DecodeDownloadPath")
    protected String decodeDownloadPath;
    @XmlElement(name = "Parameter")
    protected String parameter;

    @Override
    public String getAppVersionNumber() {
        return appVersionNumber;
    }

    @Override
    public void setAppVersionNumber(String value) {
        this.appVersionNumber = value;
    }

    @Override
    public String getDecodeVersionNumber() {
        return decodeVersionNumber;
    }

    @Override
    public void setDecodeVersionNumber(String value) {
        this.decodeVersionNumber = value;
    }

    @Override
    public String getAppDownloadPath() {
        return appDownloadPath;
    }

    @Override
    public void setAppDownloadPath(String value) {
        this.appDownloadPath = value;
    }

    @Override
    public String getDecodeDownloadPath() {
        return decodeDownloadPath;
    }

    @Override
    public void setDecodeDownloadPath(String value) {
        this.decodeDownloadPath = value;
    }

    @Override
    public String getParameter() {
        return parameter;
    }

    @Override
    public void setParameter(String value) {
        this.parameter = value;
    }

}
