/*
 * Turns a PythonSvComponent XML file into decode files by running two rounds of XSLT with Saxon.
 * The first round applies section_bigfile.xsl to the input with the file prefix and output folder
 * as parameters, so the stylesheet writes section XML files into that folder. The second round
 * lists the folder and, for each file ending in _config.xml or _config-mmio.xml, applies the
 * matching stylesheet with an .arbdec name as the outfile parameter, then deletes the section
 * file. Both rounds discard the transformer's main result, so all output comes from files the
 * stylesheets write themselves.
 */
package com.rentalor.arbor.utils.impl;

import com.rentalor.arbor.utils.ConvertException;
import com.rentalor.arbor.utils.DecodeConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class IntelType1DecodeConverter implements DecodeConverter {
	/**
	 * The three stylesheet names are resolved inside whatever template folder convert receives.
	 */
	private static final String BIGFILE_XSL = "section_bigfile.xsl";
	private static final String CONFIG_XSL = "decode-config.xsl";
	private static final String MMIO_XSL = "decode-config-mmio.xsl";

	/**
	 * Default constructor.
	 */
    public IntelType1DecodeConverter() {
    }

    /**
     * Converts a PythonSvComponent file with the default template folder; run from the
     * project's root.
     */
    public static void main(String[] args) {
        try {
            // Expects input file, output folder and file prefix; with fewer arguments it only
            // prints usage, an input failing isSupported is reported and left unconverted, and
            // errors are printed rather than rethrown.
            if (args.length < 3) {
                System.out.println("Usage: IntelType1DecodeConverter inputfile outputfolder fileprefix");
            } else {
                IntelType1DecodeConverter converter = new IntelType1DecodeConverter();
                if (converter.isSupported(args[0]))
                    converter.convert(args[0], args[1], args[2]);
                else
                    System.out.println(args[0] + " is not a PythonSvComponent file.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /* (non-Javadoc)
     * @see com.rentalor.arbor.utils.DecodeConverter#isSupported(java.lang.String)
     */
    @Override
    public boolean isSupported(String inputFile) throws ConvertException {
        BufferedReader             br      = null;
        
        try {
            br = new BufferedReader(new FileReader(inputFile));
            // Does the First Line match first line of the complex decoder?
           
            Pattern p = Pattern.compile("<PythonSvComponent module=\"[0-9A-Za-z\\.]*\" class=\"ComponentSoC\">");
            Matcher m;

            String line;
            
            // Only the first line is checked, and matches() needs the whole line to equal the tag,
            // so leading whitespace, an XML declaration line or extra attributes make the file
            // unsupported; an empty file also gives false.
            if ((line = br.readLine()) == null) 
                return false;

            m = p.matcher(line);

            if (m.matches())
                return true;
            else
                return false;        

       } catch (IOException ioe) {
           // A missing or unreadable file counts as unsupported rather than as an error.
           return false;
       } finally {
           if (br != null){
               try {
                   br.close();
               } catch (IOException ex) {
                   ex.printStackTrace();
               }
           }
       }
    }
    
    public void convert(String inputFile, String outputFolder, 
                        String outputFilePrefix) throws ConvertException {
    	
    	// The default folder is a relative path resolved against the working directory, so main
    	// has to be run from the folder that contains generator_resources.
    	String defaultTemplateDir = "generator_resources" + File.separator + 
        							"templates";
    	
    	this.convert(inputFile, outputFolder, outputFilePrefix,
    					defaultTemplateDir);
    	
    }

    public void convert(String inputFile, String outputFolder,
    		            String outputFilePrefix,
    		            String templateDir)
    throws ConvertException {
        File outDir = null;
        String bigxslsourcestr         = templateDir + File.separator + BIGFILE_XSL;
        String configxslsourcestr      = templateDir + File.separator + CONFIG_XSL;
        String cfgmmioxslsourcestr     = templateDir + File.separator + MMIO_XSL;
    	//Create the output directory if it does not exist.
        if (outputFolder != null) {
    	    outDir = new File(outputFolder);
	        // mkdir creates only the last folder level, so its parent must already exist; an
	        // existing folder is reused together with any files already in it.
	        if (!outDir.exists()) outDir.mkdir();
        }
        // Transform big file using section_bigfile.xsl to generate xml files
    	try	{
    		String	xmlsystemID  = null;
    		SAXSource xmlsource  = null;
    		SAXSource xsltsource = null;
    		String    xsltsystemID = null;

    		// Input and stylesheet are handed to Saxon as file URLs built from their paths, which
    		// gives each source a system id.
    		xmlsystemID = (new File(inputFile)).toURI().toURL().toExternalForm();
    		xmlsource   = new SAXSource(new InputSource(xmlsystemID));

    		xsltsystemID = (new File(bigxslsourcestr)).toURI().
    		                    toURL().toExternalForm();
    		xsltsource   = new SAXSource(new InputSource(xsltsystemID));

    		// Saxon's factory is created directly instead of through
    		// TransformerFactory.newInstance, so the JAXP lookup cannot select a different XSLT
    		// processor.
    		TransformerFactory factory = new TransformerFactoryImpl();
    		Transformer transformer    = factory.newTransformer(xsltsource);

    		// pass the file prefix and the output folder as parameters
    		transformer.setParameter("prefix", outputFilePrefix);
    		// The stylesheet writes its section files into outdir; the SAXResult with a do-nothing
    		// handler drops the main output (Saxon refuses a SAXResult without a handler). Its
    		// system id, the working folder, is the base that relative output paths resolve against.
    		transformer.setParameter("outdir", outputFolder);

    		SAXResult result = new SAXResult(new DefaultHandler());
    		result.setSystemId(new File("").getAbsoluteFile().toURI().toString());
    		transformer.transform(xmlsource, result);
    	} catch (Exception e) {
			// Any failure in the section round, such as a missing stylesheet, stops the conversion
			// before the decode round starts.
			throw new ConvertException("Section transformation failed: " + e.getMessage());
		}

		// Apply xsl - decode-config.xsl for config and decode-config-mmio.xsl
	    // for config-mmio to the generated xml files
        File[] fileList= outDir.listFiles();
        // The decode round works on every file in the output folder, not only those just created,
        // so a leftover *_config.xml from an earlier run is also transformed and deleted.
        String outfileName = null;
    	try	{
    		String xsltsystemID     = null;
    		TransformerFactory factory = new TransformerFactoryImpl();

    		// The stylesheet is compiled again for every matching file; files with other suffixes
    		// are skipped and left in place.
    		for (File xmlFile: fileList)
    		{
                if (xmlFile.getPath().endsWith("_config.xml")) {
         	        xsltsystemID =
         	            (new File(configxslsourcestr)).toURI().toURL().
         	                                toExternalForm();
                } else if (xmlFile.getPath().endsWith("_config-mmio.xml")) {
       	            xsltsystemID =
       	                (new File(cfgmmioxslsourcestr)).toURI().toURL().
       	                                    toExternalForm();
                } else {
                    continue;
                }

                // String.replace swaps every occurrence of .xml in the whole path, so
                // out/cpu_config.xml becomes out/cpu_config.arbdec.
                outfileName = xmlFile.getPath().replace(".xml", ".arbdec");
                String xmlsystemID  = null;
        		SAXSource xmlsource  = null;
        		SAXSource xsltsource = null;

                xmlsystemID = xmlFile.toURI().toURL().toExternalForm();

                xmlsource   = new SAXSource(new InputSource(xmlsystemID));
                xsltsource   = new SAXSource(new InputSource(xsltsystemID));

        		Transformer transformer = factory.newTransformer(xsltsource);
        		// The .arbdec path reaches the stylesheet as outfile, while the main result is
        		// dropped the same way as in the section round.
        		transformer.setParameter("outfile", outfileName);

        		SAXResult result=new SAXResult(new DefaultHandler());
        		result.setSystemId(new File("").getAbsoluteFile().toURI().toString());
        		// A section file is deleted only after its transform succeeds; a failure leaves it
        		// and all later files in place.
        		transformer.transform(xmlsource, result);

        		transformer = null;
        		result = null;

    			//delete the file after transformation
            	xmlFile.delete();
    		}

    	} catch (MalformedURLException | SecurityException | TransformerException e)
    	{
    		// Only URL, security and transformer errors are wrapped here; other runtime exceptions
    		// leave the method as they are.
    		throw new ConvertException("Decode transformation failed: " + e.getMessage());
        }
    }
    

}
