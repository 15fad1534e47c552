package com.rentalor.arbor.services.spring;

import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.spring.reload.ConfigurationReloadStrategy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.AbstractResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * This class is responsible for loading beans from a configuration definition
 * xml file. It works together with a ConfigurationReloadStrategy so that the
 * factory can refresh itself when the strategy asks for it.
 *
 * Placeholders in the xml are resolved from arbor.properties, a host specific
 * properties file, an optional properties file given by the system property
 * properties.file and the user properties file named by the webConfiguration bean.
 */
public class SpringServiceFactory {

	private Log log = LogFactory.getLog(getClass());
	
	private String name;

	private ConfigurationReloadStrategy reload;

	private static final String HOSTNAME;

	static {
		String hostname = "localhost";
		try {
			// Keeps only the first label in lower case, e.g. "Build01.corp.local" gives "build01",
			// which names the host properties file.
			hostname = InetAddress.getLocalHost().getHostName();
			// we only want the hostname
			hostname = hostname.split("\\.")[0].toLowerCase();
		} catch (Exception e) {
			// could be running non network
		}
		HOSTNAME = hostname;

		ClassPathResource hostprops = new ClassPathResource("arbor.properties");
		if (hostprops.exists()) {
			try {
				Properties prop = new Properties();
				prop.load(hostprops.getInputStream());
				String env = (String) prop.get("env.name");
				if (StringUtils.hasText(env)) {
					// Runs once per class load, before any factory reads env.name, so
					// arbor.properties can choose the environment xml.
					System.setProperty("env.name", env);
				}
			} catch (IOException e) {
				// ignore, env.name stays unset
			}
		}
	}

	public SpringServiceFactory(String name) {
		if (log.isDebugEnabled()) {
			log.debug("hostname: " + HOSTNAME);
		}
		this.name = name;
		// Loads eagerly, so a bad configuration makes the constructor throw.
		_sharedBeanFactory = load();
	}

	/**
	 * Loads beans from typical xml configuration. It will search for a system
	 * property called env.name to try to load as $name-$env.name.xml, and if it
	 * can not find that pattern, it will use the standard $name.xml
	 *
	 * @return the newly loaded bean factory
	 */
	protected XmlBeanFactory load() {

		if (log.isDebugEnabled()) {
			log.debug("loading: " + name);
		}
		XmlBeanFactory newBeanFactory = null, tmpBeanFactory = null;

		String configName = "";
		// With no env.name the first lookup is "$name-.xml", which normally misses and falls back
		// to "$name.xml".
		if (StringUtils.hasText(System.getProperty("env.name"))) {
			configName = System.getProperty("env.name");
		}

		if (log.isDebugEnabled()) {
			log.debug("configName=" + configName);
		}

		// try and load an environment specific xml file
		ClassPathResource xml = new ClassPathResource(name + "-" + configName + ".xml");

		// using default configuration instead
		if (!xml.exists()) {
			xml = new ClassPathResource(name + ".xml");
		}

		// load the xml file(s)
		newBeanFactory = new XmlBeanFactory(xml);
		// also load a temporary one for message injection
		tmpBeanFactory = new XmlBeanFactory(xml);

		// Order matters: for duplicate keys the later location wins, so the user properties file
		// in slot 3 overrides the earlier ones.
		AbstractResource[] resources = new AbstractResource[4];
		resources[0] = new ClassPathResource("arbor.properties");
		resources[1] = new ClassPathResource(HOSTNAME + ".properties");
		// use a file system resource so an absolute path is not resolved against the classpath
		if (StringUtils.hasText(System.getProperty("properties.file"))) {
			String propertiesFile = System.getProperty("properties.file");
			resources[2] = new FileSystemResource(propertiesFile);
		} else {
			// An empty classpath resource keeps the array length fixed; ignoreResourceNotFound
			// lets it load nothing.
			resources[2] = new ClassPathResource("");
		}

		// placeholder for the user properties file, set below; keep it last
		resources[3] = new ClassPathResource("");

		PropertyPlaceholderConfigurer cfg = null;
		// see if there is one in the spring xml if so use that one
		try {
			cfg = (PropertyPlaceholderConfigurer) newBeanFactory.getBean("propertyConfigurer");
		} catch (BeansException ex) {
			// could be that the bean does not exist, thats ok. fall through will default to
			// the one defined in this method.
			if (log.isDebugEnabled()) {
				log.debug(ex.getMessage());
			}
		}

		if (cfg == null) {
			cfg = new PropertyPlaceholderConfigurer();
			// don't die if a property file is not found
			cfg.setIgnoreResourceNotFound(true);
			// also resolve placeholders from the system environment
			cfg.setSearchSystemEnvironment(true);
		}
		// Set again so a configurer taken from the xml also tolerates missing files.
		cfg.setIgnoreResourceNotFound(true);
		// set the locations that we specified
		cfg.setLocations(resources);

		// A first pass on a throwaway factory resolves webConfiguration only to learn the user
		// properties path, which the real pass then needs.
		try {
						cfg.postProcessBeanFactory(tmpBeanFactory);
						WebConfigurationModel configuration = (WebConfigurationModel)tmpBeanFactory.getBean("webConfiguration");
						String userPropertiesFile = configuration.getUserProperties();
						resources[3] = new FileSystemResource(userPropertiesFile);
						cfg.setLocations(resources);
			// replace ${} with values from each of the resource locations
			cfg.postProcessBeanFactory(newBeanFactory);
		} catch (RuntimeException ex) {
			// something is wrong in the xml or properties
			log.fatal("Check config xml and properties for: " + name, ex);
			// Rethrown so the caller never receives a half resolved factory.
			throw ex;
		}

		try {
			// load an optional reload strategy
			reload = (ConfigurationReloadStrategy) newBeanFactory.getBean(name + "-reload");

			if (log.isDebugEnabled()) {
				log.debug("ConfigurationReloadStrategy found for " + name);
			}

			// Any failure here, including a missing bean, leaves whatever reload held before.
			if (reload != null) {
				// one time setup of the strategy
				reload.onServiceReload();
			}

		} catch (Exception ex) {
			// no reload strategy defined for this service
		}

		return newBeanFactory;
	}

	// the currently active bean factory
	protected XmlBeanFactory _sharedBeanFactory;

	/**
	 * Get the bean factory with support for ConfigurationReloadStrategy.
	 *
	 * @param forceReload
	 * @return the current bean factory
	 */
	public final BeanFactory getBeanFactory(boolean forceReload) {
		// The new factory is built outside the lock; the lock is taken on the old instance, so
		// concurrent callers may each reload.
		if ((reload != null && reload.checkReloadStatus(name)) || forceReload) {
			// reloading the configuration based on the strategy
			XmlBeanFactory newBeanFactory = load();
			synchronized (_sharedBeanFactory) {
				if (log.isDebugEnabled()) {
					log.debug("reloading factory: " + name);
				}
				_sharedBeanFactory = newBeanFactory;
			}
		}
		return _sharedBeanFactory;
	}

	/**
	 * Get the named bean from the factory.
	 *
	 * @param name
	 * @return the bean
	 */
	public final Object getBean(String name) {
		return this.getBeanFactory(false).getBean(name);
	}

	/**
	 * Get the named bean from the factory after forcing a reload.
	 *
	 * @param name
	 * @param reload not used, a reload always happens
	 * @return the bean
	 */
	public final Object getBean(String name, boolean reload) {
		// Always reloads; the boolean parameter is ignored.
		return this.getBeanFactory(true).getBean(name);
	}

}
