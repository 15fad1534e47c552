/*
 * Request wrapper marshalled as the ValidateSoftware root element. It carries the activation key,
 * activation type, machine key, OS and parameter strings in that XML order.
 * WebServiceSoap.validateSoftware sends it and gets a CloudActivation back.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The five propOrder entries name the fields, not the capitalised element names, because access is
 * by field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "activationKey",
    "activationType",
    "machineKey",
    "os",
    "parameter"
})
@XmlRootElement(name = "ValidateSoftware")
public class ValidateSoftware {
    @XmlElement(name = "ActivationKey")
    protected String activationKey;
    // Free text; this class enforces no set of allowed activation types.
    @XmlElement(name = "ActivationType")
    protected String activationType;
    @XmlElement(name = "MachineKey")
    protected String machineKey;
    @XmlElement(name = "OS")
    protected String os;
    @XmlElement(name = "Parameter")
    protected String parameter;

    public String getActivationKey() {
        return activationKey;
    }

    public void setActivationKey(String value) {
        this.activationKey = value;
    }

    public String getActivationType() {
        return activationType;
    }

    public void setActivationType(String value) {
        this.activationType = value;
    }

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
