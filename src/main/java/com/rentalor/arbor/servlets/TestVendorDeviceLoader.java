/*
 * JUnit test that builds a VendorDeviceLoader and runs updateFromSigFile on two fixed absolute
 * Windows paths; it asserts nothing, so it passes unless a call throws.
 */
package com.rentalor.arbor.servlets;

import com.rentalor.arbor.dao.VendorDeviceLoader;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;

import junit.framework.TestCase;

public class TestVendorDeviceLoader extends TestCase {
	
	public void testLoader() {
	
		WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
		
		VendorDeviceLoader vdl = new VendorDeviceLoader();
				
		vdl.updateFromSigFile("c:\\users\\devuser\\build\\arbor\\PCI_Config\\pci.ids", "c:\\users\\devuser\\build\\arbor\\client\\data\\reference\\oki91qasdfr123.dat");
	}
}
