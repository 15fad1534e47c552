/*
 * Request wrapper marshalled as the GetVersion root element; it carries the machine key, OS and
 * parameter strings, in that XML order, for WebServiceSoap.getVersion.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "machineKey",
    "os",
    "parameter"
})
@XmlRootElement(name = "GetVersion")
public class GetVersion {
    @XmlElement(name = "MachineKey")
    protected String machineKey;
    // Bound to the upper-case OS element; with field access, the getOS and setOS names play no
    // part in the mapping.
    @XmlElement(name = "OS")
    protected String os;
    @XmlElement(name = "Parameter")
    protected String parameter;

    public String getMachineKey() {
        return machineKey;
    }

    public void setMachineKey(String value) {
        this.machineKey = value;
    }

    public String getOS() {
        return os;
    }

    public void setOS(String value) {
        this.os = value;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String value) {
        this.parameter = value;
    }

}
