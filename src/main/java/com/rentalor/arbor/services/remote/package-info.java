/**
 * Makes JAXB elements in this package namespace-qualified, in SERVICE_NAME's namespace.
 */
@XmlSchema(namespace = "http://tempuri.org/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.rentalor.arbor.services.remote;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
