/*
 * Handles feedback form posts: request parameters, configuration values and the machine key are
 * written as a pretty-printed XML file in the form folder. The file is then uploaded when a
 * non-loopback network interface is up. Only a confirmed upload deletes the local file; otherwise
 * it stays on disk, and a message describing the outcome is printed to the response.
 */
package com.rentalor.arbor.servlets;

import com.rentalor.arbor.domain.ArborInformation;
import com.rentalor.arbor.services.clients.ArborServerClient;
import com.rentalor.arbor.services.clients.CloudArborServerClient;
import com.rentalor.arbor.services.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class FormServlet extends ArborServlet {
	
  /**
   * Folder for saved feedback XML, set once in init from the app dir plus the form path, joined
   * with no separator.
   */
  String formPath;
	
  //**********************************************************************
  //* INIT
  //**********************************************************************
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    // super.init must run first because configuration is assigned there.
    formPath = configuration.getAppDir() + configuration.getFormPath();
  }
  
  //**********************************************************************
  //* POST
  //**********************************************************************
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // Loaded here only to supply the machine key element.
    ArborInformation arborInformation = loadInformation();
    
    // Parameters are copied as received; a missing one is null.
    String view = request.getParameter("view");
    String type = request.getParameter("type");
    String id = request.getParameter("id");
    String bdf = request.getParameter("bdf");
    String comment = request.getParameter("comment");
    String file = request.getParameter("filename");
    String decode = request.getParameter("decode");
    String email = request.getParameter("email");
    String regstart = request.getParameter("regstart");
    String regstop = request.getParameter("regstop");

    // The document is built in memory first, and the order of addContent calls below fixes the
    // order of children in the written file.
    Element root = new Element("feedback");
    Document doc = new Document(root);
    Element viewEl = new Element("view");
    viewEl.setText(view);
    Element typeEl = new Element("type");
    typeEl.setText(type);
    Element idEl = new Element("id");
    idEl.setText(id);
    Element bdfEl = new Element("bdf");
    bdfEl.setText(bdf);
    Element commentEl = new Element("comment");
    commentEl.setText(comment);
    Element filenameEl = new Element("filename");
    filenameEl.setText(file);
    Element decodeEl = new Element("decode");
    decodeEl.setText(decode);
    Element emailEl = new Element("email");
    emailEl.setText(email);
    Element dateEl = new Element("date");
    dateEl.setText(new Date().toString());
    Element versionEl = new Element("arborversion");
    versionEl.setText(configuration.getCurrentVersion());
    Element startEl = new Element("regstart");
    startEl.setText(regstart);
    Element stopEl = new Element("regstop");
    stopEl.setText(regstop);
    Element machineKeyEl = new Element("machinekey");
    machineKeyEl.setText(arborInformation.getMachineKey());
    Element osEl = new Element("os");
    osEl.setText(configuration.getOs());
    Element driverTypeEl = new Element("drivertype");
    driverTypeEl.setText(configuration.getDriverType());
    Element driverVersionEl = new Element("driverversion");
    driverVersionEl.setText(configuration.getDriverVersion());
    Element decodeVersionEl = new Element("decodeversion");
    decodeVersionEl.setText(configuration.getDecodeVersion());
    
    root.addContent(viewEl);
    // bdf is written only for SysView, and type and id only for RefView, each left out when its
    // text is empty.
    if ("SysView".equals(viewEl.getText())) {
      if (!"".equals(bdfEl.getText())) root.addContent(bdfEl);
    }
    if ("RefView".equals(viewEl.getText())) {
      if (!"".equals(typeEl.getText()))  root.addContent(typeEl);
      if (!"".equals(idEl.getText()))  root.addContent(idEl);
    }
    // The remaining elements are written for every view, even when their text is empty.
    root.addContent(commentEl);
    root.addContent(emailEl);
    root.addContent(filenameEl);
    root.addContent(decodeEl);
    root.addContent(dateEl);
    root.addContent(startEl);
    root.addContent(stopEl);
    root.addContent(machineKeyEl);
    root.addContent(osEl);
    root.addContent(versionEl);
    root.addContent(driverTypeEl);
    root.addContent(driverVersionEl);
    root.addContent(decodeVersionEl);

    
    // Local time parts build the file name as day_Mon-year_hour_minute_second.xml without zero
    // padding, so two posts in the same second get the same name and the later one replaces the
    // earlier.
    Calendar cal = Calendar.getInstance();
    String month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
    int dateOfMonth = cal.get(Calendar.DATE);
    int year = cal.get(Calendar.YEAR);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    int minute = cal.get(Calendar.MINUTE);
    int second = cal.get(Calendar.SECOND);

    XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
    FileWriter writer = null;
    // A second read of the information file; its machine key is the one sent with the upload.
    ArborInformation information = loadInformation();
    try {
      String filename = formPath + File.separator + dateOfMonth + "_" + month + "-" + year + "_" + hour + "_" + minute + "_" + second + ".xml";
      writer = new FileWriter(filename);
      outputter.output(doc, writer);
      // The writer is closed before the upload so the client reads the complete file.
      writer.close();

      // Only a local interface check; if the server cannot be reached, the upload throws and the
      // error message below is printed.
      if (isNetworkConnected()) {
          try {
            ArborServerClient client = new CloudArborServerClient(configuration);
            String resp = client.sendFeedback(information.getMachineKey(), filename);
            // Success is recognised only by this exact reply, ignoring case, and only then is the
            // local file deleted; a null reply throws and is caught below.
            if (resp.equalsIgnoreCase("Feedback received")) {
                FileUtils.deleteFile(filename);
                response.getOutputStream().print("Thank You.  Your feedback has been sent to Brightfield.");
            } else {  
                // Any other reply leaves the XML file in the form folder.
                response.getOutputStream().print("Your feedback could not be sent to Brightfield.  Please contact Brightfield support.");
            }
          } catch (Exception ex) {
            ex.printStackTrace();
            response.getOutputStream().print("Your feedback could not be sent to Brightfield.  Please contact Brightfield support.");
          }
      } else {
          // When offline, the file is left in the form folder.
          response.getOutputStream().print("Your feedback has been saved and will be sent to Brightfield upon the next connection the internet.");
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      response.getOutputStream().print("There was an issue submitting your feedback.");
    } finally {
      writer = null;
      outputter = null;
    }
  }
  
}
