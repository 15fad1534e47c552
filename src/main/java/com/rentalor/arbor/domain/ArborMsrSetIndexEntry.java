/*
 * MSR index entry serialized by XStream as msrsetentry; ArborIndex selects it only through
 * findMsrSets.
 */
package com.rentalor.arbor.domain;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("msrsetentry")
public class ArborMsrSetIndexEntry
	extends ArborMsrIndexEntry {

    public ArborMsrSetIndexEntry(String filePath, String fileName) {
        super(filePath, fileName);
    }

} //class
