package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps glossary entries in a list and in a map by key, with one entry per key, looked up by a
 * match name and a match value.
 */
public class ArborGlossary implements Serializable
{
  protected List<ArborGlossaryEntry> entries = new ArrayList<ArborGlossaryEntry>();
  protected Map<String, ArborGlossaryEntry> entryMap = new HashMap<String, ArborGlossaryEntry>();
  public void addEntry(ArborGlossaryEntry entry)
  {
    // The new entry is appended before the older entry with the same key is removed, so the
    // replacement ends up at the end of the list.
    entries.add(entry);
    if ( entryMap.containsKey(entry.getKey()) )
    {
      entries.remove(entryMap.get(entry.getKey()));
    }
    entryMap.put(entry.getKey(), entry);
  }
  public ArborGlossaryEntry getEntry(String match, String matchValue)
  {
    if ( match != null && matchValue != null ) {
      // Builds the lookup key as "match.value" in lower case, so only entries whose getKey()
      // returns that lower-case form can be found. A null match or matchValue returns null.
      String key = match.toLowerCase() + "." + matchValue.toLowerCase();
      if ( entryMap.containsKey(key) ){
        return entryMap.get(key);
      }
      return null;
    }
    return null;
  }
}
