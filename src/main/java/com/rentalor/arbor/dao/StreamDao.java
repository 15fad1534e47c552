/*
 * Converts the stream report tree of streams, tabs, outputs, tables, rows and cells between XML
 * text and domain objects with XStream, and stores a stream as a file named after its key. Each
 * call builds a fresh XStream from getXStream, which limits deserialisation to primitives, null,
 * String, collections, maps and the stream domain package and sets up aliases, implicit lists and
 * attributes. Failures are printed, then returned as null or, in readStreamFromFile, as a partly
 * filled object.
 */
package com.rentalor.arbor.dao;

import com.rentalor.arbor.domain.stream.ArborCell;
import com.rentalor.arbor.domain.stream.ArborOutput;
import com.rentalor.arbor.domain.stream.ArborRow;
import com.rentalor.arbor.domain.stream.ArborStream;
import com.rentalor.arbor.domain.stream.ArborTab;
import com.rentalor.arbor.domain.stream.ArborTable;
import com.rentalor.arbor.domain.stream.StreamNode;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class StreamDao {

    /**
     * fromXML fills the supplied ArborStream in place rather than creating the root; the root
     * element is expected to be "system", the alias for ArborStream. Null on any failure.
     */
    public ArborStream loadStream(String xml) {
        try {
            XStream xs = getXStream();
            ArborStream stream = new ArborStream();
            xs.fromXML(xml, stream);
            return stream;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ArborTab loadTab(String xml) {
        System.out.println(xml);
        try {
            XStream xs = getXStream();
            ArborTab tab = new ArborTab();
            xs.fromXML(xml, tab);
            return tab;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ArborOutput loadOutput(String xml) {
        try {
            XStream xs = getXStream();
            ArborOutput output = new ArborOutput();
            xs.fromXML(xml, output);
            return output;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ArborTable loadTable(String xml) {
        try {
            XStream xs = getXStream();
            ArborTable table = new ArborTable();
            xs.fromXML(xml, table);
            return table;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes to path, separator, "stream_", key, ".arbsys", for example key "abc" in "/tmp" gives
     * "/tmp/stream_abc.arbsys" on Unix; with no charset argument FileUtils uses the platform
     * default encoding. Returns that file name, or null if serialising or writing failed.
     */
    public String writeStreamToFile(String path, ArborStream arborStream) {
        String fileName = path + File.separator + "stream_" + arborStream.getKey() + ".arbsys";
        try {
            XStream xs = getXStream();
            String xml = xs.toXML(arborStream);
            FileUtils.writeStringToFile(new File(fileName), xml);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return fileName;
    }

    /**
     * Reads the file that writeStreamToFile writes for the same key. On failure the exception is
     * printed and the new, empty or partly filled ArborStream is still returned, never null.
     */
    public ArborStream readStreamFromFile(String path, String streamKey) {
        String fileName = path + File.separator + "stream_" + streamKey + ".arbsys";
        ArborStream arborStream = new ArborStream();
        try {
            String xml = FileUtils.readFileToString(new File(fileName));
            XStream xs = getXStream();
            xs.fromXML(xml, arborStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return arborStream;
    }

    /**
     * NoTypePermission.NONE clears all earlier allowances, so it must come before the allow calls;
     * after them, XML that names any other class fails with an exception when read.
     */
    private XStream getXStream() {
        XStream xs = new XStream(new DomDriver());
        xs.addPermission(NoTypePermission.NONE);
        xs.addPermission(NullPermission.NULL);
        xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xs.allowTypes(new Class[] { String.class });
        xs.allowTypeHierarchy(Collection.class);
        xs.allowTypeHierarchy(Map.class);
        xs.allowTypesByWildcard(new String[] { "com.rentalor.arbor.domain.stream.**" });
        xs.alias("system", ArborStream.class);
        xs.alias("tab", ArborTab.class);
        xs.alias("output", ArborOutput.class);
        xs.alias("table", ArborTable.class);
        xs.alias("row", ArborRow.class);
        xs.alias("cell", ArborCell.class);

        // Implicit collections let list items appear as repeated child elements directly under
        // their parent, for example tab elements straight inside system with no tabs wrapper.
        xs.addImplicitCollection(ArborStream.class, "tabs", "tab", ArborTab.class);
        xs.addImplicitCollection(ArborTab.class, "outputs", "output", ArborOutput.class); //repeating list of complex element.
        xs.addImplicitCollection(ArborTable.class, "rows", "row", ArborRow.class);
        xs.addImplicitCollection(ArborRow.class, "cells", "cell", ArborCell.class);
        xs.addImplicitCollection(ArborOutput.class, "tables", "table", ArborTable.class);

        // name and key are written as XML attributes rather than child elements for the StreamNode
        // type these calls name.
        xs.useAttributeFor(StreamNode.class, "name");
        xs.useAttributeFor(StreamNode.class, "key");
        xs.useAttributeFor(ArborTab.class, "type");
        xs.useAttributeFor(ArborCell.class, "cssStyle");
        xs.useAttributeFor(ArborCell.class, "cssClass");
        xs.useAttributeFor(ArborCell.class, "value");
        xs.useAttributeFor(ArborCell.class, "decodeId");
        xs.useAttributeFor(ArborCell.class, "decodeValue");

        // ArborStream's map field is neither written to nor read from the XML.
        xs.omitField(ArborStream.class, "map");
        return xs;
    }
}
