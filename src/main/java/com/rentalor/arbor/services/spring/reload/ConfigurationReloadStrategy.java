package com.rentalor.arbor.services.spring.reload;

/**
 * Strategy used to reload bean configurations in a safe manner.
 */
public interface ConfigurationReloadStrategy {
	
	/**
	 * This method is always called the first time a service is loaded by the
	 * factory. It is also always called on a reload event.
	 * 
	 * You can use this method to reset, set up or gather information needed by
	 * the service.
	 */
	public void onServiceReload();
	
	/**
	 * Checks whether the configuration of the named service should be reloaded.
	 * 
	 * @return true if a reload should occur, false if not
	 */
	public boolean checkReloadStatus(String serviceName);
	
}
