/*
 * Common base for the Struts 2 actions. The constructor pulls the web configuration and cache
 * provider beans from WebFactory, and every subclass inherits them through the protected fields.
 * The information getter and setter build one file path from that configuration and hand it to a
 * new InformationLoader, which reads or writes the file. Both beans must be registered before any
 * action is constructed.
 */
package com.rentalor.arbor.actions;

import com.rentalor.arbor.dao.InformationLoader;
import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.WebCacheProvider;
import com.opensymphony.xwork2.ActionSupport;

import java.io.File;

public class BaseArborAction extends ActionSupport {
	protected WebCacheProvider cacheProvider;
	protected WebConfigurationModel configuration;
	protected WebConfigurationModel information;

	public BaseArborAction() {
		this.configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
		this.cacheProvider = (WebCacheProvider) WebFactory.getBean("webCacheProvider");
	}
	
	/**
	 * The encrypted-files flag picks the file name: the encrypted .dat name or information.xml.
	 * The path is the app directory, then the information path, then a separator, then the name.
	 * The same flag goes to the loader so that it reads the file in the matching format.
	 */
	public ArborInformation getInformation() {
		String file;
		String fileName;
		if (this.configuration.getEncryptedFiles()) {
			fileName = "qae34123juhs1.dat";
		} else {
			fileName = "information.xml";
		}
		file = this.configuration.getAppDir() + this.configuration.getInformationPath() + File.separator + fileName;
		
		InformationLoader informationLoader = new InformationLoader();
		return informationLoader.loadInformation(file, this.configuration.getEncryptedFiles());
	}
	
	/**
	 * Builds the path exactly as getInformation does. The two must stay in step, or a save writes
	 * a file that the next load never reads.
	 */
	public void setInformation(ArborInformation arborInformation) {
		String file;
		String fileName;
		if (this.configuration.getEncryptedFiles()) {
			fileName = "qae34123juhs1.dat";
		} else {
			fileName = "information.xml";
		}
		file = configuration.getAppDir() + this.configuration.getInformationPath() + File.separator + fileName;
		
		InformationLoader informationLoader = new InformationLoader();
		informationLoader.saveInformation(arborInformation, file, configuration.getEncryptedFiles());
	}
	
	public String execute() {
		return SUCCESS;
	}
}
