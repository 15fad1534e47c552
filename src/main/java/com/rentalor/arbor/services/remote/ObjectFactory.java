/*
 * JAXB registry whose create methods each return a new, empty instance of a request, response or
 * payload class in this package. WebServiceSoap lists it in XmlSeeAlso, so the binding context
 * learns all of these types.
 */
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public SendFeedbackResponse createSendFeedbackResponse() {
        return new SendFeedbackResponse();
    }

    public GetAdvertisementResponse createGetAdvertisementResponse() {
        return new GetAdvertisementResponse();
    }

    public Advertisement createAdvertisement() {
        return new Advertisement();
    }

    public ValidateSoftwareResponse createValidateSoftwareResponse() {
        return new ValidateSoftwareResponse();
    }

    /**
     * Named after the schema type Activation rather than the class, yet it returns
     * CloudActivation; createVersion follows the same pattern.
     */
    public CloudActivation createActivation() {
        return new CloudActivation();
    }

    public SendFeedback createSendFeedback() {
        return new SendFeedback();
    }

    public ValidateSoftware createValidateSoftware() {
        return new ValidateSoftware();
    }

    public GetAdvertisement createGetAdvertisement() {
        return new GetAdvertisement();
    }

    public GetVersion createGetVersion() {
        return new GetVersion();
    }

    public GetVersionResponse createGetVersionResponse() {
        return new GetVersionResponse();
    }

    public CloudVersion createVersion() {
        return new CloudVersion();
    }
}
