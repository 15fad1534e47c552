/*
 * Gives static access to beans from a single SpringServiceFactory built for "arbor" when the class
 * loads.
 */
package com.rentalor.arbor.services.utils;

import com.rentalor.arbor.services.spring.SpringServiceFactory;

public class UtilityFactory 
{	
	private static SpringServiceFactory _serviceFactory = new SpringServiceFactory("arbor");
	
	public static Object getBean(String beanName)
	{
		return _serviceFactory.getBean(beanName);
	}
	
	public static VelocityService getVelocityService() 
	{
		// Throws ClassCastException if the "velocityService" bean is not a VelocityService.
		return (VelocityService) getBean("velocityService");
	}

}
