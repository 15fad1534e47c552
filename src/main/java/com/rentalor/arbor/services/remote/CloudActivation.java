/*
 * Concrete Activation that JAXB fills from the ValidateSoftware reply, which
 * WebServiceSoap.validateSoftware returns. All six values travel as plain strings, each bound to a
 * capitalised XML element and kept in propOrder sequence; the getters and setters only read and
 * replace the fields.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB bind the fields directly, so the overriding accessors play no part in
 * marshalling; the schema type is named Activation rather than after the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Activation", propOrder = {
    "result",
    "details",
    "trialDaysLeft",
    "featureList",
    "emailAddress",
    "parameter"
})
public class CloudActivation extends AbstractActivation {
    @XmlElement(name = "Result")
    protected String result;
    @XmlElement(name = "Details")
    protected String details;
    // Held as text; nothing in this class parses it or checks it as a number.
    @XmlElement(name = "TrialDaysLeft")
    protected String trialDaysLeft;
    @XmlElement(name = "FeatureList")
    protected String featureList;
    @XmlElement(name = "EmailAddress")
    protected String emailAddress;
    @XmlElement(name = "Parameter")
    protected String parameter;

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public void setResult(String value) {
        this.result = value;
    }

    @Override
    public String getDetails() {
        return details;
    }

    @Override
    public void setDetails(String value) {
        this.details = value;
    }

    @Override
    public String getTrialDaysLeft() {
        return trialDaysLeft;
    }

    @Override
    public void setTrialDaysLeft(String value) {
        this.trialDaysLeft = value;
    }

    @Override
    public String getFeatureList() {
        return featureList;
    }

    @Override
    public void setFeatureList(String value) {
        this.featureList = value;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public void setEmailAddress(String value) {
        this.emailAddress = value;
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
