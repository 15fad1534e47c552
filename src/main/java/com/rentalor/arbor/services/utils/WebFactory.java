/*
 * Gives static access to beans from its own SpringServiceFactory, built for "arbor" when the class
 * loads.
 */
package com.rentalor.arbor.services.utils;

import com.rentalor.arbor.services.spring.SpringServiceFactory;

public class WebFactory 
{
	private static SpringServiceFactory _serviceFactory = new SpringServiceFactory("arbor");
	
	public static Object getBean(String beanName)
	{
		return _serviceFactory.getBean(beanName);
	}
	
	public static Object getBean(String name, boolean fromRoot)
	{
		return _serviceFactory.getBean(name,true);
	}

}
