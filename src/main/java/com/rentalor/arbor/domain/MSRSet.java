/*
 * Defines a named group of MSR address ranges with processor, family and model labels. Ranges can
 * be added one at a time, as start/stop pairs, or in bulk. Lookups filter ranges by regular
 * expressions on each range's own proc, family and model, find one by its exact bounds, or expand
 * every range into a flat list of addresses.
 */
package com.rentalor.arbor.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSRSet
  {
    protected String proc;
    protected String model;
    protected String family;
    protected String name;
    protected String description;

    /**
     * Insertion order is kept, and every lookup below scans this list in that order.
     */
    protected List<MSRRegisterRange> registerRanges = new ArrayList<MSRRegisterRange>();

    public void setProc(String proc)
      {
        this.proc = proc;
      }

    public String getProc()
      {
        return proc;
      }

    public String getModel()
      {
        return model;
      }

    public void setModel(String model)
      {
        this.model = model;
      }

    public String getFamily()
      {
        return family;
      }

    public void setFamily(String family)
      {
        this.family = family;
      }

    public String getName()
      {
        return name;
      }

    public void setName(String name)
      {
        this.name = name;
      }

    public String getDescription()
      {
        return description;
      }

    public void setDescription(String description)
      {
        this.description = description;
      }

    public void addMSRRegisterRange(long start, long stop)
      {
        registerRanges.add(new MSRRegisterRange(start, stop));
      }

    public void addMSRRegisterRange(MSRRegisterRange range)
      {
        registerRanges.add(range);
      }

    public void addMSRRegisterRanges(List<MSRRegisterRange> ranges)
      {
        registerRanges.addAll(ranges);
      }

    public List<MSRRegisterRange> getMSRRegisterRanges()
      {
        return registerRanges;
      }

    public List<MSRRegisterRange> getMSRRegisterRanges(String proc, String family, String model)
      {
        List<MSRRegisterRange> foundRanges = new ArrayList<MSRRegisterRange>();

        // When all three arguments are "*", the internal list itself is returned instead of a
        // filtered copy, so changes to the result change this set.
        if ("*".equals(proc) && "*".equals(family) && "*".equals(model))
          return registerRanges;

        for (MSRRegisterRange range : registerRanges)
          {
            String rangeProc = range.getProc();
            String rangeFamily = range.getFamily();
            String rangeModel = range.getModel();

            // Null labels on a range become empty strings, so only patterns that can match an
            // empty string, such as ".*", still select such ranges.
            rangeProc = (rangeProc == null) ? "" : rangeProc;
            // The arguments are compiled as case-insensitive regular expressions and tested with
            // find, so they can match anywhere in the label; for example, family "6" matches "06"
            // and "16".
            Pattern procPattern = Pattern.compile(proc, Pattern.CASE_INSENSITIVE);
            Matcher procMatcher = procPattern.matcher(rangeProc);

            rangeFamily = (rangeFamily == null) ? "" : rangeFamily;
            Pattern famPattern = Pattern.compile(family, Pattern.CASE_INSENSITIVE);
            Matcher famMatcher = famPattern.matcher(rangeFamily);

            rangeModel = (rangeModel == null) ? "" : rangeModel;
            Pattern modPattern = Pattern.compile(model, Pattern.CASE_INSENSITIVE);
            Matcher modMatcher = modPattern.matcher(rangeModel);

            // A range is kept only when all three of its labels match.
            if (procMatcher.find() && famMatcher.find() && modMatcher.find())
              {
                foundRanges.add(range);
              }
          }
        return foundRanges;
      }

    public MSRRegisterRange getMSRRegisterRange(long start, long stop)
      {
        MSRRegisterRange foundRange = null;

        // Negative bounds short-circuit to null; otherwise the first range with exactly the same
        // start and stop is returned, or null if none has them.
        if (start < 0 || stop < 0)
          return null;

        for (MSRRegisterRange range : registerRanges)
          {
            if (range.getStart() == start && range.getStop() == stop)
              {
                foundRange = range;
                break;
              }
          }
        return foundRange;
      }

    public List<Long> getAllMSRRegisterRangesAddress()
      {
        List<Long> rangesAddress = new ArrayList<Long>();

        for (MSRRegisterRange range : registerRanges)
          {
            // Both bounds are inclusive; for example, start 0x10 and stop 0x12 give diff 3 and add
            // 0x10, 0x11 and 0x12. A stop below start adds nothing, and overlapping ranges add
            // shared addresses more than once.
            long diff = range.getStop() - range.getStart() + 1;
            for (int i = 0; i < diff; i++)
              rangesAddress.add(range.getStart() + i);

          }
        return rangesAddress;
      }

  }
