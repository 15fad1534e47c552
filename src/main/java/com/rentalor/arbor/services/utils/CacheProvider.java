/*
 * Base class for types that keep data in named Ehcache caches, all held by the process-wide
 * CacheManager singleton. Lookups never create a cache, while puts create a missing one on demand.
 */
package com.rentalor.arbor.services.utils;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CacheProvider {
	private Log log = LogFactory.getLog(getClass());
	
	protected CacheManager cacheManager;

	protected CacheProvider(String name) {
		// all providers share the singleton cache manager
		cacheManager = CacheManager.getInstance();
	}
	
	/**
	 * Enable other classes to get at the cache manager
	 * 
	 * @return the cache manager
	 */
	protected CacheManager getCacheManager() {
		return cacheManager;
	}
	
	/**
	 * Returns the existing cache, or, when create is true, adds one built from the manager's
	 * default settings; otherwise it returns null.
	 */
	protected Cache getCache(String cacheName, boolean create) {
		Cache cache = null;
		if (cacheManager.cacheExists(cacheName)) {
			cache = cacheManager.getCache(cacheName);
		} else if (create) {
			if (log.isDebugEnabled()) {
				log.debug("creating cache: "+cacheName);
			}
			cacheManager.addCache(cacheName);
			cache = cacheManager.getCache(cacheName);
		}
		return cache;
	}
	
	protected Cache getCache(String cacheName) {
		return getCache(cacheName, false);
	}
	
	/**
	 * Returns null both when the cache does not exist and when the key is not found, and it never
	 * creates the cache.
	 */
	protected Element getElement(String cacheName, String cacheKey) {
		Cache cache = getCache(cacheName, false);
		if (cache != null) {
			return cache.get(cacheKey);
		}
		return null;
	}
	
	/**
	 * Goes through getCache with create set, so the first put to a new name makes the cache.
	 */
	protected void putElement(String cacheName, Element element) {
		Cache cache = getCache(cacheName, true);
		if (cache != null) {
			cache.put(element);
		}
	}
}
