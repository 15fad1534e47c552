/*
 * Reads check-rule XML files into ArborCheckRuleFile objects, and writes and reads per-scan
 * check-results XML files. writeCheckResults names its output from the scan file and the rules
 * file, stores it under resultsDir, and returns the bare file name. loadCheckResultsFile rebuilds
 * the same kind of path and parses it back through parseCheckResults. Both parse methods print
 * errors and return whatever was filled in before the failure. resultsDir is instance state:
 * writeCheckResults may redirect it, and later loads on the same instance read from the new
 * location.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.ArborCheckResult;
import com.rentalor.arbor.domain.ArborCheckResults;
import com.rentalor.arbor.domain.ArborCheckRule;
import com.rentalor.arbor.domain.ArborCheckRuleFile;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.WebFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Loads check rule files and reads and writes check results files.
 * 
 */
public class CheckFilesManager
{
	/**
	 * The configuration is fetched from the WebFactory bean named webConfiguration each time an
	 * instance is created.
	 */
	WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration");
	/**
	 * The two configured parts are joined with no separator between them, so the check-results
	 * path setting must carry any leading separator itself.
	 */
	String resultsDir = configuration.getDocDir() + configuration.getCheckResultsPath();

	/**
	 * Load the check rules from file.
	 * 
	 * @param file String
	 * @return ArborCheckRuleFile
	 */
	public ArborCheckRuleFile loadCheckRulesFile(String file)
	{
		// The rule file object is created before parsing, so a missing or malformed file still
		// returns an object, empty or partly filled.
		ArborCheckRuleFile checkRuleFile = new ArborCheckRuleFile(file);
		
		InputStream cis = null;

		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource is = new InputSource();
			is.setCharacterStream(new FileReader(file));

			Document document = builder.build(is);
			Element root = document.getRootElement();
			
			Element checks = root.getChild("checks");
			if (checks != null)
			{
				// Each check element becomes a rule built from its type and name attributes.
				// Severity, description, script and language are set only when present, so absent
				// ones keep the rule's own defaults.
				List<Element> entries = checks.getChildren("check");
				for (int i = 0; i < entries.size(); i++)
				{
					Element  entryElement = entries.get(i);
					String name = entryElement.getAttributeValue("name");
					String type = entryElement.getAttributeValue("type");
					ArborCheckRule check = new ArborCheckRule(type, name);
					checkRuleFile.addCheck(check);
					
					if (entryElement.getAttributeValue("severity") != null)
						check.setSeverity(entryElement.getAttributeValue("severity"));
					
					if (entryElement.getChild("description") != null)
						check.setDescription(entryElement.getChild("description").getTextTrim());
					
					if (entryElement.getChild("script") != null)
						check.setScript(entryElement.getChild("script").getTextTrim());
					
					if (entryElement.getChild("language") != null)
						check.setScriptLanguage(entryElement.getChild("language").getTextTrim());
				}
			}
		}
		catch (IOException | JDOMException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (cis != null)
					cis.close();
			}
			catch (Exception e) {}
		}
		
		return checkRuleFile;
	}
	
	public ArborCheckResults loadCheckResultsFile(String scanFileName, String resultsFile)
	{
		ArborCheckResults checkResults = new ArborCheckResults();
		
		InputStream cis = null;
		
		// When a scan file is given, resultsFile is treated as the rules part of the name. The
		// first match of the scan name's extension is replaced with an underscore plus
		// resultsFile, which mirrors the naming in writeCheckResults. replaceFirst reads the
		// extension as a regular expression.
		if (scanFileName != null)
		{
			scanFileName = FileUtils.getFileName(scanFileName);
			String extension = FileUtils.getFileExtension(scanFileName);
			resultsFile = scanFileName.replaceFirst(extension, "_" + resultsFile);
		}
		
		// Names that already contain .arbchk are kept as they are, so the name returned by
		// writeCheckResults can be passed straight in with a null scanFileName.
		if (!resultsFile.contains(".arbchk"))
			resultsFile = resultsFile.concat(".arbchk");
		
		// resultsDir is read at call time, so it picks up any fallback directory chosen earlier by
		// writeCheckResults.
		String resultsFileName = resultsDir + File.separator + resultsFile;
		
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputSource is = new InputSource();
			is.setCharacterStream(new FileReader(resultsFileName));

			Document document = builder.build(is);
			Element root = document.getRootElement();
		
			// A scan element is expected under the root. Its file and timestamp attributes come
			// back as the strings that writeCheckResults stored.
			Element scan = root.getChild("scan");
			if (scan.getAttributeValue("file") != null)
				checkResults.setScanFile(scan.getAttributeValue("file"));
			
			if (scan.getAttributeValue("timestamp") != null)
				checkResults.setScanTimestamp(scan.getAttributeValue("timestamp"));

			// parseCheckResults declares DataConversionException, which JDOM defines as a subclass
			// of JDOMException, so the catch below also handles it.
			Element checkResultsNode = root.getChild("check-results");
			if (checkResultsNode != null)
				parseCheckResults(checkResults, checkResultsNode);

		}
		catch (IOException | JDOMException ioe)
		{
			ioe.printStackTrace();
		}
		finally
		{
			try
			{
				if (cis != null)
					cis.close();
			}
			catch (Exception e) {}
		}
		
		return checkResults;
	}
	
	public String writeCheckResults(String scanFileName, String checkRulesFileName, String type, String version,
			List<ArborCheckResult> results,	StringBuffer sbDebug)
	{
		// First check if the check results directory exists. If not, attempt to create it. If it does not
		//   exist and cannot be created, default to system location.
		if (!FileUtils.fileExists(resultsDir))
		{	
			File dir = new File(resultsDir);
			if (!dir.mkdir())
				resultsDir = configuration.getAppDir() + configuration.getSystemPath();
		}
		
		if (FileUtils.fileExists(resultsDir))
		{
			// The rules file keeps only its file name, and every occurrence of its extension
			// becomes .arbchk. That name is then spliced in place of the scan file's extension,
			// giving the scan base name, an underscore and the rules base name with .arbchk.
			checkRulesFileName = FileUtils.getFileName(checkRulesFileName);
			String extension = FileUtils.getFileExtension(checkRulesFileName);
			checkRulesFileName = checkRulesFileName.replace(extension, ".arbchk");
			scanFileName = FileUtils.getFileName(scanFileName);
			extension = FileUtils.getFileExtension(scanFileName);

			String resultsFileName = resultsDir + File.separator + scanFileName.replaceFirst(extension, "_" + checkRulesFileName);

			try
			{
				Element root = new Element("system");
				root.setAttribute("type", type);
				root.setAttribute("version", version);

				Document doc = new Document(root);

				Element scan = new Element("scan");
				scan.setAttribute("file", scanFileName);
				// The timestamp is milliseconds since the epoch, written as a decimal string.
				scan.setAttribute("timestamp", String.valueOf(System.currentTimeMillis()));
				root.addContent(scan);

				root.addContent(generateCheckResults(results));

				// Write the document to the XML file
				XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
				// Pretty-printed output replaces any existing file of the same name.
				FileWriter writer = new FileWriter(resultsFileName);
				outputter.output(doc, writer);
				writer.close();
			}
			catch (IOException ioe)
			{
				// On a write failure the error goes to sbDebug, but the computed file name is
				// still returned below.
				ioe.printStackTrace();
				sbDebug.append("Failed to create check-results file.").append(ioe.getMessage());
			}

			return FileUtils.getFileName(resultsFileName);
		}

		sbDebug.append("Check results directory does not exist: ").append(resultsDir);
		// An empty string tells the caller that no file could be written; the reason is in
		// sbDebug.
		return "";
	}

	/**
	 * Copies each result element into a new ArborCheckResult, adding it to checkFile before its
	 * fields are set. Files written by generateCheckResults carry every attribute, with empty
	 * strings standing for nulls. The null checks therefore mostly pass empty strings through,
	 * while value is parsed as a long only when it is non-empty.
	 */
	@SuppressWarnings("unchecked")
	private void parseCheckResults(ArborCheckResults checkFile, Element checkResultsNode) throws DataConversionException
	{
		List<Element> checkResults = checkResultsNode.getChildren("result");
		for (int i = 0; i < checkResults.size(); i++)
		{
			Element  checkResult = checkResults.get(i);
			
			ArborCheckResult arborCheckResult = new ArborCheckResult();
			checkFile.addResult(arborCheckResult);
			
			if (checkResult.getAttributeValue("id") != null)
				arborCheckResult.setId(checkResult.getAttributeValue("id"));
			
			if (checkResult.getAttributeValue("type") != null)
				arborCheckResult.setType(checkResult.getAttributeValue("type"));
			
			if (checkResult.getAttributeValue("bdf") != null)
				arborCheckResult.setBdf(checkResult.getAttributeValue("bdf"));
			
			if (checkResult.getAttributeValue("regstart") != null)
				arborCheckResult.setRegStart(checkResult.getAttributeValue("regstart"));
			
			if (checkResult.getAttributeValue("fieldstart") != null)
				arborCheckResult.setFieldStart(checkResult.getAttributeValue("fieldstart"));
			
			if (checkResult.getAttributeValue("severity") != null)
				arborCheckResult.setSeverity(checkResult.getAttributeValue("severity"));
			
			if (!Validator.isNullOrEmpty(checkResult.getAttributeValue("value")))
				arborCheckResult.setValue(Long.parseLong(checkResult.getAttributeValue("value")));
			
			if (checkResult.getAttributeValue("address") != null)
				arborCheckResult.setAddress(checkResult.getAttributeValue("address"));
			
			// The rule child is optional when reading, although generateCheckResults always writes
			// one.
			Element rule = checkResult.getChild("rule");
			
			if (rule != null)
			{
				if (rule.getAttributeValue("type") != null)
					arborCheckResult.setCheckRuleType(rule.getAttributeValue("type"));
				
				if (rule.getAttributeValue("name") != null)
					arborCheckResult.setCheckRuleName(rule.getAttributeValue("name"));
				
				if (rule.getAttributeValue("file") != null)
					arborCheckResult.setCheckRuleFile(rule.getAttributeValue("file"));
			}
			
			if (checkResult.getChild("title") != null)
				arborCheckResult.setTitle(checkResult.getChild("title").getTextTrim());
			
			if (checkResult.getChild("description") != null)
				arborCheckResult.setDescription(checkResult.getChild("description").getTextTrim());
		}
	}
	
	/**
	 * Builds one result element per entry, in list order. Every attribute and child is always
	 * emitted, and null fields become empty strings. This keeps the element shape fixed for
	 * parseCheckResults, although nulls read back as empty strings rather than null.
	 */
	private Element generateCheckResults(List<ArborCheckResult> results)
	{
		Element checkResults = new Element("check-results");
		
		for (ArborCheckResult res : results)
		{
			Element result = new Element("result");
			
			result.setAttribute("id", (res.getId() != null ? res.getId() : ""));
			result.setAttribute("type", (res.getType() != null ? res.getType() : ""));
			result.setAttribute("bdf", (res.getBdf() != null ? res.getBdf() : ""));
			result.setAttribute("regstart", (res.getRegStart() != null ? res.getRegStart() : ""));
			result.setAttribute("fieldstart", (res.getFieldStart() != null ? res.getFieldStart() : ""));
			// Severity is stored through its getText value, and parseCheckResults hands that
			// string back to setSeverity.
			result.setAttribute("severity", (res.getSeverity() != null ? res.getSeverity().getText() : ""));
			result.setAttribute("value", (res.getValue() != null ? res.getValue().toString() : ""));
			result.setAttribute("address", (res.getAddress() != null ? res.getAddress() : ""));
			
			Element rule = new Element("rule");
			rule.setAttribute("type", (res.getCheckRuleType() != null ? res.getCheckRuleType() : ""));
			rule.setAttribute("name", (res.getCheckRuleName() != null ? res.getCheckRuleName() : ""));
			rule.setAttribute("file", (res.getCheckRuleFile() != null ? res.getCheckRuleFile() : ""));
			result.addContent(rule);
			
			Element title = new Element("title");
			title.setText(res.getTitle() != null ? res.getTitle() : "");
			result.addContent(title);
			
			Element description = new Element("description");
			description.setText(res.getDescription() != null ? res.getDescription() : "");
			result.addContent(description);
			
			checkResults.addContent(result);
		}
		
		return checkResults;
	}
}
