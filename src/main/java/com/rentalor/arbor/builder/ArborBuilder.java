/*
 * Builds a PCI lookup data set from files in configured directories. It merges a glossary,
 * standard checks and a list of per-capability XML fragments into one reference file, and it turns
 * a tab-indented vendor/device id list into a companies XML file. It then encrypts those two
 * outputs plus a class-codes file into fixed-name .dat files, and encrypts filtered files from two
 * private directories under MD5-derived names. Every path comes from the shared configuration
 * model. main runs the build steps before doReferenceEncrypt because that step reads their output,
 * and each step catches its own exceptions so the later steps still run.
 */
package com.rentalor.arbor.builder;

import com.rentalor.arbor.dao.ArborDecodeFileFilter;
import com.rentalor.arbor.dao.MSRReferenceFileFilter;
import com.rentalor.arbor.domain.WebConfigurationModel;
import com.rentalor.arbor.services.utils.FileUtils;
import com.rentalor.arbor.services.utils.StreamUtils;
import com.rentalor.arbor.services.utils.StringUtils;
import com.rentalor.arbor.services.utils.Validator;
import com.rentalor.arbor.services.utils.WebFactory;
import com.rentalor.arbor.services.utils.impl.Md5HashingServiceImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;

import javax.crypto.SecretKey;

/**
 * Handles the creation of PCI reference data, private entries
 * and encrypting all of the files.
 */
public class ArborBuilder {
    /**
     * Supplies every input and output directory and file name used below; it is set once by the
     * constructor and only read afterwards.
     */
    private WebConfigurationModel config;

    public ArborBuilder (WebConfigurationModel config) {
        this.config = config;
    }

    /**
     * Encrypts the private decode data.
     */
    public void doPrivateDecodeEncrypt () {
        File inputPath = new File(config.getDecodeInputDirectory());
        ArborDecodeFileFilter filter = new ArborDecodeFileFilter();
        // listFiles returns null when the path is not a readable directory, and in that case the
        // method writes nothing.
        File[] fileList = inputPath.listFiles(filter);
        if (fileList != null) {
            try {
                StreamUtils su = new StreamUtils();
                Md5HashingServiceImpl md5 = new Md5HashingServiceImpl();
                // One key is derived before the loop and reused for each file; the same byte
                // literal is used in doPrivateDataEncrypt and doReferenceEncrypt, so all outputs
                // share this key.
                SecretKey key = su.getSecretKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());
                for (File file : fileList) {
                    FileInputStream fis = new FileInputStream(file);
                    // The output name is the MD5 hash of the whole original name followed by the
                    // extension as FileUtils returns it, so the original base name is hidden but
                    // the type stays visible; rerunning overwrites the same outputs.
                    String outFileName = md5.makeHash(file.getName()) + FileUtils.getFileExtension(file.getName());
                    su.encryptStreamToFile(fis, config.getDecodeOutputDirectory() + File.separator + outFileName, key);
                }
            } catch (Exception ex) {
                // The try wraps the whole loop, so an exception on one file skips every file after
                // it in the listing.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Encrypts the private reference data.
     */
    public void doPrivateDataEncrypt () {
        File inputPath = new File(config.getDataInputDirectory());
        MSRReferenceFileFilter filter = new MSRReferenceFileFilter();
        // Same flow as doPrivateDecodeEncrypt, but with a different filter and different input and
        // output directories.
        File[] fileList = inputPath.listFiles(filter);
        if (fileList != null) {
            try {
                StreamUtils su = new StreamUtils();
                Md5HashingServiceImpl md5 = new Md5HashingServiceImpl();
                SecretKey key = su.getSecretKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());
                for (File file : fileList) {
                    FileInputStream fis = new FileInputStream(file);
                    String outFileName = md5.makeHash(file.getName()) + FileUtils.getFileExtension(file.getName());
                    su.encryptStreamToFile(fis, config.getDataOutputDirectory() + File.separator + outFileName, key);
                }
            } catch (Exception ex) {
                // As above, one failing file ends the loop for the remaining files.
                ex.printStackTrace();
            }
        }

    }

    /**
     * Converts the id list into XML. Lines at column zero are vendors, lines indented by one tab
     * are devices of the most recent vendor, and deeper lines are skipped; the result is companies
     * containing company elements, each with a name and device children.
     */
    public void doCompanyDeviceCodeBuild () {
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(config.getPciInputDirectory() + File.separator + config.getPciCompanyDeviceOutputFile()));
            bw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
            bw.write("<companies>\n");
            BufferedReader br = new BufferedReader(new FileReader(config.getPciInputDirectory() + File.separator + config.getPciIdInputFile()));
            String line;
            boolean firstCompany = true;
            while ((line = br.readLine()) != null) {
                // Each double space becomes a single space in one pass, so the single space after
                // the id can separate id from name; for example, four spaces become two, not one.
                line = line.replace("  ", " ");
                if (line.startsWith("#"))
                    continue; // comment line
                if (Validator.isNullOrEmpty(line.trim()))
                    continue; // line has no content
                // This test must come before the single-tab test, because a subsystem line also
                // starts with one tab.
                if (line.startsWith("\t\t"))
                    continue; // subsystem line
                if (line.startsWith("\t")) {
                    // device line
                    line = line.substring(1);
                    // For "\t1234 Foo Bar", the tab is dropped, the id is the text before the
                    // first space ("1234") and the name is everything after it ("Foo Bar").
                    int index = line.indexOf(" ");
                    String id = StringUtils.getLeft(line, index);
                    String name = line.substring(index + 1);
                    // The ampersand is replaced first; doing it after the angle brackets would
                    // turn the new &lt; into &amp;lt;. Only the name is escaped, not the id.
                    String lineOut = String.format("<device id='%s'><name>%s</name></device>\n", id.trim(), name.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                    bw.write(lineOut);
                } else {
                    // vendor line
                    String id = StringUtils.getLeft(line, 4);
                    // Vendor ids are taken as a fixed four characters with the name starting at
                    // index 5; a vendor line shorter than five characters makes substring throw,
                    // which ends the whole build at the outer catch.
                    String name = line.substring(5);
                    // A company element stays open while its devices are written, so it is closed
                    // only when the next vendor appears; the first vendor has nothing to close.
                    if (firstCompany)
                        firstCompany = false;
                    else
                        bw.write("</company>\n");
                    String lineOut = String.format("<company id='%s'>\n<name>%s</name>\n", id.trim(), name.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                    bw.write(lineOut);
                }
            }
            // Closes the company left open by the loop before closing the root.
            bw.write("</company>\n");
            bw.write("</companies>\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // Runs even after an exception, so whatever was written before the failure is flushed
            // to the output file.
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Generates the combined PCI reference file from the glossary, the standard checks and the 'pci*.xml' files.
     */
    public void doPciBuild () {
        // Writes the glossary, then one checks section and then one pci section. Each fragment
        // file is read twice, once per section, so the checks from all files come before any pci
        // entries, both in array order.
        BufferedWriter bw = null;
        try {
            bw = new BufferedWriter(new FileWriter(config.getPciInputDirectory() + File.separator + config.getPciAllOutputFile()));
            bw.write("<?xml version=\"1.0\" ?>\n");
            bw.write("<reference>\n");

            // START GLOSSARY ENTRY
            String glossaryFile = "pci_glossary.xml";
            String line;
            // The glossary is copied without its arbdec wrapper lines and XML declaration so its
            // content sits directly under reference; any line containing a wrapper tag is dropped
            // whole.
            BufferedReader br = new BufferedReader(new FileReader(config.getPciInputDirectory() + File.separator + glossaryFile));
            while ((line = br.readLine()) != null)
                if (!line.trim().contains("<arbdec>") && !line.trim().contains("</arbdec>") && !line.trim().startsWith("<?xml"))
                    bw.write(line + "\n");
            br.close();
            // END GLOSSARY ENTRY

            String[] pciFiles = new String[]{
                    "pciheader0.xml",
                    "pciheader1.xml",
                    "pcicap01h.xml",
                    "pcicap02h.xml",
                    "pcicap03h.xml",
                    "pcicap04h.xml",
                    "pcicap05h.xml",
                    "pcicap06h.xml",
                    "pcicap07h.xml",
                    "pcicap08h.xml",
                    "pcicap09h.xml",
                    "pcicap0Ah.xml",
                    "pcicap0Bh.xml",
                    "pcicap0Ch.xml",
                    "pcicap0Dh.xml",
                    "pcicap0Eh.xml",
                    "pcicap0Fh.xml",
                    "pcicap10h.xml",
                    "pcicap11h.xml",
                    "pcicap12h.xml",
                    "pcicap13h.xml",
                    "pcicap14h.xml",
                    "pcicap15h.xml",
                    "pcicapFFh.xml",
                    "pciecap0000h.xml",
                    "pciecap0001h.xml",
                    "pciecap0002h.xml",
                    "pciecap0003h.xml",
                    "pciecap0004h.xml",
                    "pciecap0005h.xml",
                    "pciecap0006h.xml",
                    "pciecap0007h.xml",
                    "pciecap0008h.xml",
                    "pciecap0009h.xml",
                    "pciecap000Ah.xml",
                    "pciecap000Bh.xml",
                    "pciecap000Dh.xml",
                    "pciecap000Eh.xml",
                    "pciecap000Fh.xml",
                    "pciecap0010h.xml",
                    "pciecap0012h.xml",
                    "pciecap0013h.xml",
                    "pciecap0015h.xml",
                    "pciecap0016h.xml",
                    "pciecap0017h.xml",
                    "pciecap0018h.xml",
                    "pciecap0019h.xml",
                    "pciecap001Ah.xml",
                    "pciecap001Bh.xml",
                    "pciecap001Ch.xml",
                    "pciecap001Dh.xml",
                    "pciecap001Eh.xml",
                    "pciecap001Fh.xml",
                    "pciecap0020h.xml",
                    "pciecap0021h.xml",
                    "pciecap0022h.xml",
                    "pciecap0023h.xml",
                    "pciecap0024h.xml",
                    "pciecap0025h.xml",
                    "pciecap0026h.xml",
                    "pciecap0027h.xml",
                    "pciecap0028h.xml",
                    "pciecap0029h.xml",
                    "pciecap002Ah.xml",
                    "pciecap002Bh.xml",
                    "pciecap002Ch.xml",
                    "pciecapFFFFh.xml"
            };

            // START CHECKS ENTRY
            // standard checks first
            bw.write("\t<checks>\n");
            // The standard checks also lose their own checks tags, because this method writes a
            // single checks wrapper around all sources.
            String checkFile = "standard_checks.arbdec";
            br = new BufferedReader(new FileReader(config.getPciInputDirectory() + File.separator + checkFile));
            while ((line = br.readLine()) != null)
                if (!line.trim().contains("<arbdec>") &&
                        !line.trim().contains("</arbdec>") &&
                        !line.trim().contains("<checks>") &&
                        !line.trim().contains("</checks>") &&
                        !line.trim().startsWith("<?xml"))
                    bw.write(line + "\n");
            br.close();

            if (pciFiles != null) {
                for (String pciFile : pciFiles) {
                    try {
                        // A missing fragment file only prints a trace and the loop moves on; any
                        // other exception goes to the outer catch and ends the build.
                        br = new BufferedReader(new FileReader(config.getPciInputDirectory() + File.separator + pciFile));
                        // Only lines strictly between a line containing the opening tag and one
                        // containing the closing tag are copied. The marker lines themselves are
                        // dropped, so text sharing a line with a tag is lost, and each matching
                        // block in a file is copied.
                        boolean inBody = false;
                        while ((line = br.readLine()) != null) {
                            if (line.trim().contains("<checks>")) {
                                inBody = true;
                                continue;
                            }
                            if (line.trim().contains("</checks>")) {
                                inBody = false;
                                continue;
                            }
                            if (inBody)
                                bw.write(line + "\n");
                        }
                        br.close();
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    }
                }
            }
            bw.write("\t</checks>\n");
            // END CHECKS ENTRY

            // START PCI ENTRY
            bw.write("\t<pci>\n");
            if (pciFiles != null) {
                for (String pciFile : pciFiles) {
                    try {
                        // Same extraction as the checks pass, keyed on the pci tags instead.
                        br = new BufferedReader(new FileReader(config.getPciInputDirectory() + File.separator + pciFile));
                        boolean inBody = false;
                        while ((line = br.readLine()) != null) {
                            if (line.trim().contains("<pci>")) {
                                inBody = true;
                                continue;
                            }
                            if (line.trim().contains("</pci>")) {
                                inBody = false;
                                continue;
                            }
                            if (inBody)
                                bw.write(line + "\n");
                        }
                        br.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            bw.write("\t</pci>\n");
            // END PCI ENTRY

            bw.write("</reference>\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs doPciBuild and doCompanyDeviceCodeBuild to have written their files first; the
     * class-codes file is expected to exist already in the same input directory.
     */
    public void doReferenceEncrypt () {
        try {
            StreamUtils su = new StreamUtils();
            SecretKey key = su.getSecretKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());

            // A single try covers all three files, so if one is missing, the files after it are
            // not encrypted.
            FileInputStream fis = new FileInputStream(config.getPciInputDirectory() + File.separator + config.getPciAllOutputFile());
            su.encryptStreamToFile(fis, config.getEncryptedDataFilePath() + File.separator + "mns12345asd2.dat", key);

            fis = new FileInputStream(config.getPciInputDirectory() + File.separator + config.getPciCompanyDeviceOutputFile());
            su.encryptStreamToFile(fis, config.getEncryptedDataFilePath() + File.separator + "oki91qasdfr123.dat", key);

            fis = new FileInputStream(config.getPciInputDirectory() + File.separator + config.getPciClassCodesFile());
            su.encryptStreamToFile(fis, config.getEncryptedDataFilePath() + File.separator + "j24598a4esxaw.dat", key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Main entry function to build the PCI reference file, the company/device file, the encrypted reference files and the private encodes.
     * @param args None expected.
     */
    public static void main(String[] args) {
        try {
            // The configuration is obtained by name from WebFactory rather than constructed here.
            WebConfigurationModel configuration = (WebConfigurationModel) WebFactory.getBean("webConfiguration",true);
            File configFile  = new File(configuration.getProgDir() + File.separator + "arbor.properties");
            // Records the last-modified time of arbor.properties in the program directory;
            // File.lastModified returns 0 if the file does not exist.
            configuration.setConfigDate(configFile.lastModified());
            ArborBuilder arborBuilder = new ArborBuilder(configuration);
            // The two build steps must run before doReferenceEncrypt, which encrypts their output;
            // the two private encrypt steps do not depend on the earlier steps.
            arborBuilder.doPciBuild();
            arborBuilder.doCompanyDeviceCodeBuild();
            arborBuilder.doReferenceEncrypt();
            arborBuilder.doPrivateDecodeEncrypt();
            arborBuilder.doPrivateDataEncrypt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
