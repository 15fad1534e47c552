package com.rentalor.arbor.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps check rules both in insertion order and in a map keyed by lower-cased name, so names are
 * unique regardless of case and lookups ignore case.
 */
public class ArborCheckRuleSet implements Serializable
{
  protected List<ArborCheckRule> checkRuleList = new ArrayList<ArborCheckRule>();
  protected Map<String, ArborCheckRule> checkRuleMap = new HashMap<String, ArborCheckRule>();
  /**
   * A rule whose name matches an existing one, ignoring case, replaces it: the old rule leaves the
   * list and the new one is appended at the end. Adding "Foo" and then "FOO" leaves one rule, the
   * second.
   */
  public void addCheck(ArborCheckRule checkRule)
  {
    String key = checkRule.getName().toLowerCase();
    if ( checkRuleMap.containsKey(key) ) {
     checkRuleList.remove(checkRuleMap.get(key)); 
    }
    checkRuleList.add(checkRule);
    checkRuleMap.put(key, checkRule);
  }
  /**
   * Returns null when no rule has this name in any letter case.
   */
  public ArborCheckRule getCheck(String name)
  {
    String key = name.toLowerCase();
    if ( checkRuleMap.containsKey(key) ) {
      return checkRuleMap.get(key); 
    }
    return null;
  }
  public List<ArborCheckRule> getCheckRuleList()
  {
    return checkRuleList;
  }

}
