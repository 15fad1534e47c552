/*
 * Calls each of the four operations through the plain SOAP port of the WebService proxy and prints
 * each result. The WSDL location defaults to WebService.WSDL_LOCATION and can be replaced by a
 * file path or URL given as the first argument. The calls run in a fixed order, sendFeedback,
 * validateSoftware, getAdvertisement and getVersion, each in its own block.
 */
package com.rentalor.arbor.services.remote;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

/**
 * Sample client that calls each operation of the SOAP port.
 */
public final class WebServiceSoap_WebServiceSoap_Client {

    /**
     * Must name the service element of the WSDL, since the proxy resolves the service by this
     * QName.
     */
    private static final QName SERVICE_NAME = new QName("http://tempuri.org/", "WebService");

    private WebServiceSoap_WebServiceSoap_Client() {
    }

    public static void main(String args[]) throws Exception {
        URL wsdlURL = WebService.WSDL_LOCATION;
        // A file that exists on disk wins; otherwise the argument has to parse as a URL.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
              // On a parse failure the trace is printed and the default WSDL location stays in
              // use.
              e.printStackTrace();
            }
        }
      
        WebService ss = new WebService(wsdlURL, SERVICE_NAME);
        // Selects the SOAP 1.1 binding, unlike getWebServiceSoap12.
        WebServiceSoap port = ss.getWebServiceSoap();

{
System.out.println("Invoking sendFeedback...");
java.lang.String _sendFeedback_machineKey = "";
java.lang.String _sendFeedback_feedback = "";
java.lang.String _sendFeedback_parameter = "";
java.lang.String _sendFeedback__return = port.sendFeedback(_sendFeedback_machineKey, _sendFeedback_feedback, _sendFeedback_parameter);
System.out.println("sendFeedback.result=" + _sendFeedback__return);


}
{
System.out.println("Invoking validateSoftware...");
java.lang.String _validateSoftware_activationKey = "";
java.lang.String _validateSoftware_activationType = "";
java.lang.String _validateSoftware_machineKey = "";
java.lang.String _validateSoftware_os = "";
java.lang.String _validateSoftware_parameter = "";
com.rentalor.arbor.services.remote.CloudActivation _validateSoftware__return = port.validateSoftware(_validateSoftware_activationKey, _validateSoftware_activationType, _validateSoftware_machineKey, _validateSoftware_os, _validateSoftware_parameter);
System.out.println("validateSoftware.result=" + _validateSoftware__return);


}
{
System.out.println("Invoking getAdvertisement...");
java.lang.String _getAdvertisement_parameter = "";
// The Advertisement result is printed through its toString.
com.rentalor.arbor.services.remote.Advertisement _getAdvertisement__return = port.getAdvertisement(_getAdvertisement_parameter);
System.out.println("getAdvertisement.result=" + _getAdvertisement__return);


}
{
System.out.println("Invoking getVersion...");
java.lang.String _getVersion_machineKey = "";
java.lang.String _getVersion_os = "";
java.lang.String _getVersion_parameter = "";
com.rentalor.arbor.services.remote.CloudVersion _getVersion__return = port.getVersion(_getVersion_machineKey, _getVersion_os, _getVersion_parameter);
System.out.println("getVersion.result=" + _getVersion__return);


}

        // Reached only if every call returns; a thrown fault ends main earlier and skips the
        // remaining calls.
        System.exit(0);
    }

}
