/*
 * Terminates lookups for report data providers: every add or set call is discarded, and every
 * getter answers as if the name were never stored. Text, NB text and string lookups log the miss
 * and return the name in parentheses, integers give -1, booleans give FALSE, string lists give a
 * new empty list, and tables, links, help links, subsections and the template name give null. It
 * holds no state, so the single INSTANCE can be shared as the parent of any number of providers.
 */
package com.dalvinia.report.provider;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.TabularDataListProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;

/**
 * Empty implementation of the Report Data Provider interface used as an initial parent of other data providers.
 *
 */
public class NullDataProvider implements ReportDataProvider
{

  public void addLink(String name, String value)
  {
  }

  public void addSubSection(String id)
  {
  }

  public void addTable(String name, TabularDataListProvider table)
  {
  }

  public void addBoolean(String name, Boolean value)
  {
  }

  public void addInteger(String name, int value)
  {
  }

  public void addString(String name, String value)
  {
  }

  public void addStringList(String name, List<String> values)
  {
  }

  public String getText(String name)
  {
    Debug.log.out("NullDataProvider.getText() - not found in provider: " + name);
    // The parenthesised name makes a missing key visible in rendered output, e.g. a missing
    // "User_Capacity" renders as "(User_Capacity)".
    return "(" + name + ")";
  }

  public String getNBText(String name)
  {
    Debug.log.out("NullDataProvider.getNBText() - not found in provider: " + name);
    return "(" + name + ")";
  }

  public void setTextFactory(PropertyResourceBundle text_factory)
  {
  }

  public Boolean getBoolean(String name)
  {
    // Unlike the other getters, this one does not log, so a missing boolean silently reads as
    // false.
    return Boolean.FALSE;
  }

  public int getInteger(String name)
  {
    Debug.log.out("NullDataProvider.getInteger() - not found in provider: " + name);
    // -1 is the only marker of a missing integer, so callers cannot tell it apart from a stored
    // -1.
    return -1;
  }

  public String getString(String name)
  {
    Debug.log.out("NullDataProvider.getString() - not found in provider: " + name);
    return "(" + name + ")";
  }

  public List<String> getStringList(String name)
  {
    Debug.log.out("NullDataProvider.getStringList() - not found in provider: " + name);
    // A fresh list is returned on each call, so a caller that adds to it changes nothing shared.
    return new ArrayList<String>();
  }

  public ReportTableProvider getTable(String name)
  {
    Debug.log.out("NullDataProvider.getTable() - not found in provider: " + name);
    return null;
  }

  public String getLink(String name)
  {
    Debug.log.out("NullDataProvider.getLink() - not found in provider: " + name);
    return null;
  }

  public String getHelpLink(String page)
  {
    Debug.log.out("NullDataProvider.getHelpLink() - not found in provider: " + page);
    return null;
  }

  public List<String> getSubSections()
  {
    return null;
  }

  public String getTemplateName()
  {
    return null;
  }

  public void setTemplateName(String templateName)
  {
  }

  public boolean isCompound()
  {
    return false;
  }

  public void setCompound(boolean compound)
  {
  }

  public void save(OutputStream outstream) throws IOException
  {
  }

  public void load(InputStream instream) throws IOException
  {
  }

  /**
   * Used as the default parent in ReportSectionDataProvider and as its replacement for a null
   * parent.
   */
  public static final NullDataProvider INSTANCE = new NullDataProvider();
}
