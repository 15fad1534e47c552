/*
 * Stores Velocity Template objects in the "templates" region of a CacheProvider constructed with
 * the name "arbor_template". A lookup returns null when the key is missing. Both get and put print
 * the stack trace of any failure and rethrow a plain Exception whose message names the key, so
 * callers see a message but not the original cause.
 */
package com.rentalor.arbor.services.utils;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

import org.apache.velocity.Template;

public class TemplateCacheProvider extends CacheProvider 
{

	/**
	 * Region name shared by both the get and the put method.
	 */
	public static String TEMPLATE_CACHE_REGION = "templates";
	protected boolean cacheEnabled = true; // by default it is set true
	
	public TemplateCacheProvider()
	{
		super("arbor_template");
	}
	
	
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public Template getTemplateForKey(String key) throws Exception
    {
    	Template objectToReturn = null;
    	try
    	{
    		Element element = getElement(TEMPLATE_CACHE_REGION, key);
    		if (element != null)
    		{
    			// If another type is stored under the key, the ClassCastException is caught below
    			// and reported as a template cache exception.
    			objectToReturn = (Template) element.getObjectValue();
    		}    		
    	}    	
    	catch (CacheException cshex)
    	{
    		cshex.printStackTrace();
    		throw new Exception("template cache exception for " + key);
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		throw new Exception("template cache exception for " + key);  		
    	}
    	return objectToReturn;
    }
    
    public void putTemplateForKey(String key,  Template value, int ttl) throws Exception
    {
    	try
    	{
    		Element element = new Element(key, value);
    		// ttl is the element's time to live in seconds.
    		element.setTimeToLive(ttl);
    		putElement(TEMPLATE_CACHE_REGION, element);
    	}
     	
    	catch (CacheException cshex)
    	{
    		cshex.printStackTrace();
    		throw new Exception("template cache exception for " + key);
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		throw new Exception("template cache exception for " + key);  		
    	}
    	
    }
}
