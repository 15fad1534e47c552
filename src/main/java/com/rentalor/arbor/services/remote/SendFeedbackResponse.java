/*
 * Response wrapper for SendFeedback whose only content is a plain string result, which the proxy
 * unwraps and returns from sendFeedback.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sendFeedbackResult"
})
@XmlRootElement(name = "SendFeedbackResponse")
public class SendFeedbackResponse {
    // Unlike the other result elements, this one is not marked required.
    @XmlElement(name = "SendFeedbackResult")
    protected String sendFeedbackResult;

    public String getSendFeedbackResult() {
        return sendFeedbackResult;
    }

    public void setSendFeedbackResult(String value) {
        this.sendFeedbackResult = value;
    }

}
