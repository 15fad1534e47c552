package com.rentalor.arbor.utils;

/**
 * 
 * This interface is used to support spi to add new decode scan file.
 * 
 *
 */
public interface DecodeConverter {

	
	
	/**
	 * 
	 * Return true if file is supported
	 * 
	 * @param file
	 * @return
	 * @throws ConvertException
	 */
    boolean isSupported(String file)
            throws ConvertException;        
	
    /**
     *  This API is able to convert a scan file in tab format for multi domain.
     * @param input
     * @param output
     * @param domains
     * @throws ConvertException
     */
	
	void convert(String input, String output, String domains) 
	    	throws ConvertException;	
	
}
