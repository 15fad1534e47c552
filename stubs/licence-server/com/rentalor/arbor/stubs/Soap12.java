// Stand-in for the licence server, not the real one (README "Stand-ins"): it never grants a licence.
package com.rentalor.arbor.stubs;

import javax.jws.WebService;
import javax.xml.ws.BindingType;
import javax.xml.ws.soap.SOAPBinding;

/**
 * The same answers as LicenceServer on the SOAP 1.2 port.
 */
@WebService(serviceName = "WebService", portName = "WebServiceSoap12", targetNamespace = "http://tempuri.org/",
		endpointInterface = "com.rentalor.arbor.services.remote.WebServiceSoap")
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class Soap12 extends LicenceServer {

	public Soap12(String[] settings) {
		super(settings);
	}
}
