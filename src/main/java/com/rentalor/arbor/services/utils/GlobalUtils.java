/*
 * Loads three PCI lookup tables from files and stores each one in the shared web cache under a
 * fixed key. For every table, configuration.getEncryptedFiles() picks the file name, a .dat name
 * when true and an .xml name when false, and the same flag is passed on to the loader. Each path
 * is appDir + xmlPath + the platform separator + file name, so xmlPath has to end in a form that
 * joins directly onto appDir.
 */
package com.rentalor.arbor.services.utils;

import com.rentalor.arbor.dao.ClassCodeLoader;
import com.rentalor.arbor.dao.PCIConfigLoader;
import com.rentalor.arbor.dao.VendorDeviceLoader;
import com.rentalor.arbor.domain.PCIClass;
import com.rentalor.arbor.domain.PCIConfigSpace;
import com.rentalor.arbor.domain.PCIVendor;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;

import java.io.File;
import java.util.Map;

public class GlobalUtils 
{
	/**
	 * Tables load in a fixed order, and any loader exception propagates at once, so tables after
	 * the failing one are never cached.
	 */
	public static void loadConfigurations(WebConfigurationModel configuration,
			                              WebCacheProvider cacheWebProvider) throws Exception
	{
		PCIConfigLoader pciConfigLoader = new PCIConfigLoader();
		String fileName;
		if(configuration.getEncryptedFiles())
		{
			fileName = "mns12345asd2.dat";
		}
		else
		{
			fileName = "pciAll.xml";
		}
		// Unlike the other two loaders, the PCI config loader also receives appDir as a third
		// argument.
		PCIConfigSpace pciSpace = pciConfigLoader.load(configuration.getAppDir() + configuration.getXmlPath()+File.separator+fileName, configuration.getEncryptedFiles(), configuration.getAppDir());
		// Callers read the table back by the key "pciconfig"; the other two use "companyvendor"
		// and "classcode".
		cacheWebProvider.putConfigInCache("pciconfig", pciSpace, 0);

		if(configuration.getEncryptedFiles())
		{
			fileName = "oki91qasdfr123.dat";
		}
		else
		{
			fileName = "PCI_Company_Device.xml";
		}
		VendorDeviceLoader vendorLoader = new VendorDeviceLoader();
		Map<String,PCIVendor> mapOfVendor = vendorLoader.load(configuration.getAppDir() + configuration.getXmlPath()+File.separator+fileName, configuration.getEncryptedFiles());
		cacheWebProvider.putConfigInCache("companyvendor",mapOfVendor,0);
		
		if(configuration.getEncryptedFiles())
		{
			fileName = "j24598a4esxaw.dat";
		}
		else
		{
			fileName = "PCI_Class_Codes.xml";
		}
		ClassCodeLoader classCodeLoader = new ClassCodeLoader();
		Map<String,PCIClass> mapOfClass = classCodeLoader.load(configuration.getAppDir() + configuration.getXmlPath()+File.separator+fileName, configuration.getEncryptedFiles());
		cacheWebProvider.putConfigInCache("classcode",mapOfClass,0);
		
		if(configuration.getEncryptedFiles())
		{
			fileName = "?.dat";
		}
		else
		{
			fileName = "MSR_Proc_Family_Model.xml";
		}
	}

}
