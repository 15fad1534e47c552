/*
 * JAX-WS service endpoint interface that a Service port proxy implements, turning each method call
 * into a SOAP request in the namespace set by the annotations. Each call's arguments are packed
 * into the named request wrapper class. The single result element is then unwrapped from the
 * matching response wrapper and returned. The XML shapes come from the JAXB classes in this
 * package, reached through ObjectFactory.
 */
package com.rentalor.arbor.services.remote;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@javax.jws.WebService(targetNamespace = "http://tempuri.org/", name = "WebServiceSoap")
@XmlSeeAlso({
    // Pulling in ObjectFactory makes every request, response and payload class known to the JAXB
    // context the proxy builds.
    ObjectFactory.class
})
public interface WebServiceSoap {
    // Sends SendFeedback with its own SOAP action; the three arguments become the MachineKey,
    // Feedback and Parameter children of the wrapper, in that order, and the string held in
    // SendFeedbackResponse is returned.
    @WebResult(name = "SendFeedbackResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "SendFeedback", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.SendFeedback")
    @WebMethod(operationName = "SendFeedback", action = "http://tempuri.org/SendFeedback")
    @ResponseWrapper(localName = "SendFeedbackResponse", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.SendFeedbackResponse")
    public String sendFeedback(
        @WebParam(name = "MachineKey", targetNamespace = "http://tempuri.org/")
        java.lang.String machineKey,
        @WebParam(name = "Feedback", targetNamespace = "http://tempuri.org/")
        java.lang.String feedback,
        @WebParam(name = "Parameter", targetNamespace = "http://tempuri.org/")
        java.lang.String parameter);

    // Passes five strings through the ValidateSoftware wrapper and returns the CloudActivation
    // taken out of ValidateSoftwareResponse. The result is typed CloudActivation rather than
    // Activation because JAXB binds it to a concrete class.
    @WebResult(name = "ValidateSoftwareResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "ValidateSoftware", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.ValidateSoftware")
    @WebMethod(operationName = "ValidateSoftware", action = "http://tempuri.org/ValidateSoftware")
    @ResponseWrapper(localName = "ValidateSoftwareResponse", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.ValidateSoftwareResponse")
    public CloudActivation validateSoftware(
        @WebParam(name = "ActivationKey", targetNamespace = "http://tempuri.org/")
        java.lang.String activationKey,
        @WebParam(name = "ActivationType", targetNamespace = "http://tempuri.org/")
        java.lang.String activationType,
        @WebParam(name = "MachineKey", targetNamespace = "http://tempuri.org/")
        java.lang.String machineKey,
        @WebParam(name = "OS", targetNamespace = "http://tempuri.org/")
        java.lang.String os,
        @WebParam(name = "Parameter", targetNamespace = "http://tempuri.org/")
        java.lang.String parameter);

    // Needs only the Parameter string; returns the Advertisement, including its image bytes,
    // unwrapped from GetAdvertisementResponse.
    @WebResult(name = "GetAdvertisementResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "GetAdvertisement", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.GetAdvertisement")
    @WebMethod(operationName = "GetAdvertisement", action = "http://tempuri.org/GetAdvertisement")
    @ResponseWrapper(localName = "GetAdvertisementResponse", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.GetAdvertisementResponse")
    public Advertisement getAdvertisement(
        @WebParam(name = "Parameter", targetNamespace = "http://tempuri.org/")
        java.lang.String parameter);

    // Sends the machine key, OS and parameter through the GetVersion wrapper and returns the
    // CloudVersion unwrapped from GetVersionResponse.
    @WebResult(name = "GetVersionResult", targetNamespace = "http://tempuri.org/")
    @RequestWrapper(localName = "GetVersion", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.GetVersion")
    @WebMethod(operationName = "GetVersion", action = "http://tempuri.org/GetVersion")
    @ResponseWrapper(localName = "GetVersionResponse", targetNamespace = "http://tempuri.org/", className = "com.rentalor.arbor.services.remote.GetVersionResponse")
    public CloudVersion getVersion(
        @WebParam(name = "MachineKey", targetNamespace = "http://tempuri.org/")
        java.lang.String machineKey,
        @WebParam(name = "OS", targetNamespace = "http://tempuri.org/")
        java.lang.String os,
        @WebParam(name = "Parameter", targetNamespace = "http://tempuri.org/")
        java.lang.String parameter);
}
