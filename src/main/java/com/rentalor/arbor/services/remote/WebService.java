package com.rentalor.arbor.services.remote;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * JAX-WS client for the service; the target namespace must match the one used in WebServiceSoap.
 */
@WebServiceClient(name = "WebService", 
                  wsdlLocation = "file:/C:/Users/builduser/build-working/arbor_java/generator/web/WEB-INF/src/com/rentalor/arbor/services/remote/service1.asmx",
                  targetNamespace = "http://tempuri.org/") 
public class WebService extends Service
{

    /**
     * Null if the built-in location could not be parsed; the no-argument constructor passes it
     * through unchanged.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://tempuri.org/", "WebService");
    public final static QName WebServiceSoap12 = new QName("http://tempuri.org/", "WebServiceSoap12");
    public final static QName WebServiceSoap = new QName("http://tempuri.org/", "WebServiceSoap");

    static {
        // Starts as null so that WSDL_LOCATION, being final, can still be assigned exactly once
        // when parsing fails.
        URL url = null;
        try {
            url = new URL("file:/C:/Users/builduser/build-working/arbor_java/generator/web/WEB-INF/src/com/rentalor/arbor/services/remote/service1.asmx");
        } catch (MalformedURLException e) {
            // The failure is only logged at INFO level, and class loading carries on with a null
            // location.
            Logger.getLogger(WebService.class.getName())
                    .log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/C:/Users/builduser/build-working/arbor_java/generator/web/WEB-INF/src/com/rentalor/arbor/services/remote/service1.asmx");
        }
        // Assigned outside the try block so that the final field is set on every path.
        WSDL_LOCATION = url;
    }

    /**
     * Lets callers supply a reachable WSDL instead of relying on the built-in file location.
     */
    public WebService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public WebService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the built-in file location, which has to exist on the running machine for the service
     * to load.
     */
    public WebService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     * 
     * @return
     *     returns WebServiceSoap
     */
    @WebEndpoint(name = "WebServiceSoap12")
    public WebServiceSoap getWebServiceSoap12() {
        // Both ports return the same interface; the port QName alone picks which binding is used.
        return super.getPort(WebServiceSoap12, WebServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebServiceSoap
     */
    @WebEndpoint(name = "WebServiceSoap12")
    public WebServiceSoap getWebServiceSoap12(WebServiceFeature... features) {
        return super.getPort(WebServiceSoap12, WebServiceSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns WebServiceSoap
     */
    @WebEndpoint(name = "WebServiceSoap")
    public WebServiceSoap getWebServiceSoap() {
        // Selects the binding named WebServiceSoap, while the method above selects the one named
        // WebServiceSoap12.
        return super.getPort(WebServiceSoap, WebServiceSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebServiceSoap
     */
    @WebEndpoint(name = "WebServiceSoap")
    public WebServiceSoap getWebServiceSoap(WebServiceFeature... features) {
        return super.getPort(WebServiceSoap, WebServiceSoap.class, features);
    }

}
