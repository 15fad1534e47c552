/*
 * Request wrapper marshalled as the SendFeedback root element; it carries the machine key,
 * feedback text and parameter, in that order, for WebServiceSoap.sendFeedback.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the child element sequence and names fields, so renaming a field means changing
 * its entry here too, or JAXB fails to build its context.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "machineKey",
    "feedback",
    "parameter"
})
@XmlRootElement(name = "SendFeedback")
public class SendFeedback {
    @XmlElement(name = "MachineKey")
    protected String machineKey;
    @XmlElement(name = "Feedback")
    protected String feedback;
    @XmlElement(name = "Parameter")
    protected String parameter;

    public String getMachineKey() {
        return machineKey;
    }

    public void setMachineKey(String value) {
        this.machineKey = value;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String value) {
        this.feedback = value;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String value) {
        this.parameter = value;
    }

}
