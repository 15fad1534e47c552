package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the check results of one scan, together with the scan file name and timestamp, and
 * returns either all results or only those of one type, in the order they were added.
 */
public class ArborCheckResults implements Serializable
{
  protected String scanFile;
  protected String scanTimestamp;
  List<ArborCheckResult> results = new ArrayList<ArborCheckResult>();
  
  public String getScanFile()
  {
    return scanFile;
  }
  public void setScanFile(String scanFile)
  {
    this.scanFile = scanFile;
  }
  public String getScanTimestamp()
  {
    return scanTimestamp;
  }
  public void setScanTimestamp(String scanTimestamp)
  {
    this.scanTimestamp = scanTimestamp;
  }

  /**
   * Returns the backing list itself, so changes made through it change this collection.
   */
  public List<ArborCheckResult> getResults()
  {
    return results;
  }
  /**
   * Builds a new list of the results whose type equals the argument, ignoring case. A null
   * argument matches nothing. Every stored result needs a non-null type, because getType() is
   * dereferenced.
   */
  public List<ArborCheckResult> getResults(String type)
  {
    List<ArborCheckResult> filteredResults = new ArrayList<ArborCheckResult>();
    for (ArborCheckResult result : results)
    {
      if (result.getType().equalsIgnoreCase(type))
      {
        filteredResults.add(result);
      }
    }
    return filteredResults;
  }
  public void addResult(ArborCheckResult arborCheckResult)
  {
    results.add(arborCheckResult);
  }
}
