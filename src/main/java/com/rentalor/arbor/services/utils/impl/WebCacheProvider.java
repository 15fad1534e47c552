/*
 * Wraps the inherited cache access in get and put helpers for four named regions: config, html,
 * reference and stream. Put methods build an Ehcache Element with a time-to-live, or mark it
 * eternal, and store it in one region. Get methods unwrap the stored value and return null, or an
 * empty string for html, when nothing usable is found. Every failure is printed and rethrown as a
 * plain Exception naming the region and key.
 */
package com.rentalor.arbor.services.utils.impl;

import com.rentalor.arbor.services.utils.CacheProvider;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * WebCacheProvider handles the specific cache functionality required specifically by the Arbor web application.
 */
public class WebCacheProvider extends CacheProvider {

	/**
	 * Region names passed to the inherited getElement and putElement; each get and put pair below
	 * uses exactly one of them.
	 */
	public static String CONFIG_CACHE_REGION = "config";
	public static String HTML_CACHE_REGION = "html";
	public static String REFERENCE_CACHE_REGION = "reference";
	public static String STREAM_CACHE_REGION = "stream";
	
	public boolean cacheEnabled = false;
	
	public WebCacheProvider() {
		super("arbor_web");
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}

	public Object getConfigFromCache(String configKey) throws Exception {
		Object obj = null;
		try {
			// A missing key gives a null element and an expired element is also treated as a miss,
			// so callers get null in both cases.
			Element element = getElement(CONFIG_CACHE_REGION, configKey);
			if (element != null)
			{
				if (!element.isExpired()) {
					obj = element.getObjectValue();
				}
			}
		} catch (CacheException cshex) {
			// Both catch branches behave the same: the trace is printed and the caller gets a new
			// Exception carrying only the region and key, without the original as its cause.
			cshex.printStackTrace();
			throw new Exception("config cache exception for "+configKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("config cache exception for "+configKey);
		}
		return obj;
	}
	
	public void putConfigInCache(String configKey, Object obj, int cacheTimeInSeconds) throws Exception {
		try 
		{
			Element element = new Element(configKey, obj);
			// A positive cacheTimeInSeconds becomes the time-to-live, e.g. 3600 keeps the entry
			// one hour; 0 or a negative value makes it eternal, so it stays until removed or
			// evicted.
			if (cacheTimeInSeconds > 0) {
				element.setTimeToLive(cacheTimeInSeconds);
			} else {
				element.setEternal(true);
			}
			putElement(CONFIG_CACHE_REGION, element);
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("config cache exception for "+configKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("config cache exception for "+configKey);
		}
	}
	

	/**
	 * Same miss rules as getConfigFromCache, but against the stream region, and failures are
	 * reported as stream cache exceptions.
	 */
	public Object getStreamFromCache(String configKey) throws Exception {
		Object obj = null;
		try 
		{
			Element element = getElement(STREAM_CACHE_REGION, configKey);
			if (element != null)
			{
				if(!element.isExpired()) {
					obj = element.getObjectValue();
				}
			}
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("Stream cache exception for "+configKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Stream cache exception for "+configKey);
		}
		return obj;
	}
	
	public void putStreamInCache(String configKey, Object obj, int cacheTimeInSeconds) throws Exception {
		try 
		{
			Element element = new Element(configKey, obj);
			// Same lifetime rule as putConfigInCache: seconds above 0 expire, anything else never
			// does.
			if (cacheTimeInSeconds > 0) {
				element.setTimeToLive(cacheTimeInSeconds);
			} else {
				element.setEternal(true);
			}
			putElement(STREAM_CACHE_REGION, element);
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("Stream cache exception for "+configKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Stream cache exception for "+configKey);
		}
	}
	
	/**
	 * Unlike the other getters, a miss returns an empty string and isExpired is not checked here;
	 * a stored value that is not a String fails the cast and is rethrown as an html cache
	 * exception.
	 */
	public String getHtmlFromCache(String htmlKey) throws Exception {
		String html = "";
		try 
		{
			Element element = getElement(HTML_CACHE_REGION, htmlKey);
			if (element != null)
			{
				html = (String)element.getObjectValue();
			}
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("html cache exception for "+htmlKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("html cache exception for "+htmlKey);
		}
		return html;
	}
	
	public void putHtmlInCache(String htmlKey, String html, int cacheTimeInSeconds) throws Exception {
		try 
		{
			Element element = new Element(htmlKey, html);
			// The time-to-live is applied as given with no eternal fallback, so 0 or negative
			// values reach Ehcache unchanged, unlike the other put methods.
			element.setTimeToLive(cacheTimeInSeconds);
			putElement(HTML_CACHE_REGION, element);
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("html cache exception for "+htmlKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("html cache exception for "+htmlKey);
		}
	}
	
	public Object getReferenceFromCache(String referenceKey) throws Exception {
		Object obj = null;
		try 
		{
			// Same miss handling as the config and stream getters, against the reference region.
			Element element = getElement(REFERENCE_CACHE_REGION, referenceKey);
			if (element != null)
			{
				if(!element.isExpired()) {
					obj = element.getObjectValue();
				}
			}
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("reference cache exception for "+referenceKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("reference cache exception for "+referenceKey);
		}
		return obj;
	}
	
	public void putReferenceInCache(String referenceKey, Object obj, int cacheTimeInSeconds) throws Exception {
		try 
		{
			Element element = new Element(referenceKey, obj);
			// Same lifetime rule as the other regions: seconds above 0 expire, otherwise the entry
			// is eternal.
			if (cacheTimeInSeconds > 0) {
				element.setTimeToLive(cacheTimeInSeconds);
			} else {
				element.setEternal(true);
			}
			putElement(REFERENCE_CACHE_REGION, element);
		} catch (CacheException cshex) {
			cshex.printStackTrace();
			throw new Exception("reference cache exception for "+referenceKey);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("reference cache exception for "+referenceKey);
		}
	}
	
}
