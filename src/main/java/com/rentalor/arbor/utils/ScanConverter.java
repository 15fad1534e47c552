package com.rentalor.arbor.utils;

/**
 * 
 * This interface is used to support spi to add new decode scan file.
 * 
 *
 */
public interface ScanConverter {

	
	/**
	 * 
	 * Returns true if file is supported
	 * 
	 * @param file
	 * @return
	 * @throws ConvertException
	 */
    boolean isSupported(String file)
            throws ConvertException;        
	
    /**
     *  This API is able to convert a scan file in xml format which must have 
     *  the following format:
     *  <pre>
     *  {@code
     *  <ScanFile tree="TREE" domain="0" cpuid="0"> 
     *       <Node opcode="1111" spacing="0" isaType=2" offset="0" level="0">01</Node>
     *       <Node opcode="1111" spacing="0" isaType=2" offset="0" level="0">01</Node>
     *  </ScanFile>  
     *  } 
     *  </pre>
     * @param input
     * @param output
     * @throws ConvertException
     */
	
	void convert(String input, String output) 
	    	throws ConvertException;
	
	
	/**
	 * 
	 * @return the number of domains in the converted file
	 */
	
	int getNumberOfDomains();
}
