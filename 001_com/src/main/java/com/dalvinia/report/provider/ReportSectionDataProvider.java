/*
 * Stores named strings, string lists, integers, booleans, tables and links for one report section,
 * plus its subsection ids, template name and two flags. Each getter checks this instance's own map
 * first and, when the name is missing, delegates to the parent provider, so lookups walk up a
 * chain that ends at NullDataProvider. Text is looked up in a bundle set through setTextFactory
 * or, without one, in the global TextFactory. save and load write and read every map as prefixed
 * keys in one PropertyMap, and subclasses extend that format by overriding saveProperties and
 * loadProperties and calling the superclass first.
 */
package com.dalvinia.report.provider;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.report.provider.storage.ReportTableProviderStorage;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.StringTokenizer;

/**
 * Implementation of ReportDataProvider data provider.
 *
 * NOTE: strings, string lists, integers, booleans and links are saved into one PropertyMap, each key prefixed with
 * the label of its kind. Tables are stored into the same PropertyMap by ReportTableProviderStorage; the entry under
 * TABLE_LABEL holds the number of rows and the number of columns, comma separated.
 *
 */
public class ReportSectionDataProvider implements ReportDataProvider
{
  public void setParent(ReportDataProvider parent)
  {
    // A null parent is replaced by the shared NullDataProvider, so _parent is never null and every
    // getter can delegate without a null check.
    _parent = parent;
    if (_parent == null)
    {
      _parent = NullDataProvider.INSTANCE;
    }
  }

  public String getText(String name)
  {
    String value;
    // A bundle set through setTextFactory takes precedence, and the global TextFactory is
    // consulted only when no bundle has been set.
    if (_text_factory == null)
    {
      value = TextFactory.getText(name);
    }
    else
    {
      value = (String) _text_factory.handleGetObject(name);
    }

    if (value == null)
    {
      // A miss is delegated to the parent's getText rather than to the global TextFactory, so the
      // chain decides the final fallback.
      return _parent.getText(name);
    }
    else
    {
      return value;
    }
  }

  public String getNBText(String name)
  {
    String value;
    if (_text_factory == null)
    {
      value = TextFactory.getText(name);
    }
    else
    {
      value = (String) _text_factory.handleGetObject(name);
    }

    if (value == null)
    {
      return _parent.getNBText(name);
    }
    else
    {
      // Spaces become non-breaking only in text found at this level, e.g. "User Capacity" becomes
      // "User&nbsp;Capacity". Text from the parent is returned as the parent formats it.
      return value.replace(" ", "&nbsp;");
    }
  }

  public void setTextFactory(PropertyResourceBundle text_factory)
  {
    _text_factory = text_factory;
  }

  public void addString(String name, String value)
  {
    // A duplicate is only logged; the new value still replaces the old one, so the last add wins.
    // The other add methods behave the same way.
    if (_strings.get(name) != null)
    {
      Debug.log.out("ReportSectionDataProvider.addString() - duplicate entry for: " + name + "=" + value);
    }
    _strings.put(name, value);
  }

  public String getString(String name)
  {
    String value = _strings.get(name);
    if (value == null)
    {
      return _parent.getString(name);
    }
    else
    {
      return value;
    }
  }

  public void addStringList(String name, List<String> values)
  {
    if (_string_lists.get(name) != null)
    {
      Debug.log.out("ReportSectionDataProvider.addStringList() - duplicate entry for: " + name);
    }
    // The values are copied into an array, so later changes to the caller's list do not affect
    // what is stored or saved.
    String[] strings = values.toArray(new String[values.size()]);
    _string_lists.put(name, strings);
  }

  public List<String> getStringList(String name)
  {
    String[] value = _string_lists.get(name);
    if (value == null)
    {
      return _parent.getStringList(name);
    }
    else
    {
      // A new list is built on every call, so callers may modify the result without changing the
      // stored array.
      List<String> list = new ArrayList<String>();
      Collections.addAll(list, value);
      return list;
    }
  }

  public void addInteger(String name, int value)
  {
    if (_ints.get(name) != null)
    {
      Debug.log.out("ReportSectionDataProvider.addInteger() - duplicate entry for: " + name + "=" + value);
    }
    _ints.put(name, value);
  }

  public int getInteger(String name)
  {
    Integer value = _ints.get(name);
    if (value == null)
    {
      return _parent.getInteger(name);
    }
    else
    {
      // Auto-unboxing the stored Integer gives the int result; a miss goes to the parent, which at
      // the root returns -1.
      return value;
    }
  }

  public void addBoolean(String name, Boolean value)
  {
    // Only a change of value is logged; adding the same boolean twice is silent, but either way
    // the new value is stored.
    if (_booleans.get(name) != null && !value.equals(_booleans.get(name)))
    {
      Debug.log.out("ReportSectionDataProvider.addBoolean() - conflicting entry for: " + name + "=" + value);
    }
    _booleans.put(name, value);
  }

  public Boolean getBoolean(String name)
  {
    Boolean value = _booleans.get(name);
    if (value == null)
    {
      return _parent.getBoolean(name);
    }
    else
    {
      return value;
    }
  }

  public void addTable(String name, TabularDataListProvider table)
  {
    if (_tables.get(name) != null)
    {
      Debug.log.out("ReportSectionDataProvider.addTable() - duplicate entry for: " + name);
    }
    _tables.put(name, table);
  }

  public ReportTableProvider getTable(String name)
  {
    ReportTableProvider table = _tables.get(name);
    if (table == null)
    {
      return _parent.getTable(name);
    }
    else
    {
      return table;
    }
  }

  public void addLink(String name, String value)
  {
    if (_links.get(name) != null)
    {
      Debug.log.out("ReportSectionDataProvider.addLink() - duplicate entry for: " + name + "=" + value);
    }
    _links.put(name, value);
  }

  public String getLink(String name)
  {
    String value = _links.get(name);
    if (value == null)
    {
      return _parent.getLink(name);
    }
    else
    {
      return value;
    }
  }

  public String getHelpLink(String page)
  {
    // The page name is appended to the configured online-manual prefix without consulting the
    // parent chain, so this never returns a parent's value.
    return (SystemProperties.getInstance().getOnlineManualLinkPrefix() + page);
  }

  public void addSubSection(String id)
  {
    _subsections.add(id);
  }

  public List<String> getSubSections()
  {
    // The internal list itself is returned, so anything a caller adds to it becomes part of this
    // provider and is saved with it.
    return _subsections;
  }

  public void save(OutputStream outstream) throws IOException
  {
    PropertyMap props = new PropertyMap();
    saveProperties(props);
    props.save(outstream, "no comment");
  }

  protected void saveProperties(PropertyMap props)
  {
    for (String key : _strings.keySet())
    {
      // Each value is saved under its kind's prefix, e.g. string "title" becomes key
      // "STRING.title", so load can sort keys back into the right maps.
      props.setString(STRING_LABEL + key, _strings.get(key));
    }
    for (String key : _string_lists.keySet())
    {
      props.setString(STRING_LIST_LABEL + key, StringUtils.encodeArray(_string_lists.get(key)));
    }
    for (String key : _booleans.keySet())
    {
      props.setBoolean(BOOLEAN_LABEL + key, _booleans.get(key));
    }
    for (String key : _ints.keySet())
    {
      props.setInt(INTEGER_LABEL + key, _ints.get(key));
    }
    for (String key : _tables.keySet())
    {
      // Tables are written by ReportTableProviderStorage, including the TABLE_LABEL entry that
      // load later parses for the table's size.
      ReportTableProviderStorage.store(_tables.get(key), key, props);
    }
    for (String key : _links.keySet())
    {
      props.setString(LINK_LABEL + key, _links.get(key));
    }
    // The subsections key is written only when the list is non-empty, and load treats a missing
    // key as no subsections.
    if (_subsections.size() > 0)
    {
      props.setString(SUBSECTIONS_LABEL, StringUtils.encodeArray(_subsections.toArray(new String[_subsections.size()])));
    }
    if (_template_name != null)
    {
      props.setString(TEMPLATE_NAME_LABEL, _template_name);
    }
    props.setBoolean(COMPOUND_LABEL, _is_compound);
    // Both flags are always written, so a saved provider restores them exactly rather than falling
    // back to load's defaults.
    props.setBoolean(RENDER_HEADER_FOOTER_LABEL, _render_header);
  }

  public void load(InputStream instream) throws IOException
  {
    PropertyMap props = new PropertyMap();
    props.load(instream);
    loadProperties(props);
  }

  protected void loadProperties(PropertyMap props) throws IOException
  {
    // A missing template key reads back as null, which matches save omitting the key when no
    // template is set.
    _template_name = props.getString(TEMPLATE_NAME_LABEL);
    _is_compound = props.getBoolean(COMPOUND_LABEL, false);
    // When the RHF key is absent, header and footer rendering defaults to enabled, even though a
    // newly constructed provider starts with it disabled.
    _render_header = props.getBoolean(RENDER_HEADER_FOOTER_LABEL, true);

    String subsections_encoded = props.getString(SUBSECTIONS_LABEL);
    if (subsections_encoded != null)
    {
      String[] subsections = StringUtils.decodeArray(subsections_encoded);
      // Decoded ids are appended to whatever subsections are already present rather than replacing
      // them.
      _subsections.addAll(Arrays.asList(subsections));
    }

    for (String key : props.getKeys())
    {
      if (key.startsWith(STRING_LABEL))
      {
        // The prefix is stripped to recover the original name, e.g. "STRING.title" gives "title".
        String string_name = key.substring(STRING_LABEL.length());
        _strings.put(string_name, props.getString(key));
      }

      if (key.startsWith(STRING_LIST_LABEL))
      {
        String list_name = key.substring(STRING_LIST_LABEL.length());
        _string_lists.put(list_name, StringUtils.decodeArray(props.getString(key)));
      }
      else if (key.startsWith(BOOLEAN_LABEL))
      {
        String boolean_name = key.substring(BOOLEAN_LABEL.length());
        _booleans.put(boolean_name, props.getBoolean(key));
      }
      else if (key.startsWith(INTEGER_LABEL))
      {
        String int_name = key.substring(INTEGER_LABEL.length());
        _ints.put(int_name, props.getInt(key));
      }
      else if (key.startsWith(LINK_LABEL))
      {
        String link_name = key.substring(LINK_LABEL.length());
        _links.put(link_name, props.getString(key));
      }
      else if (key.startsWith(TABLE_LABEL))
      {
        String table_name = key.substring(TABLE_LABEL.length());
        // The entry value holds the row count and then the column count, e.g. "12,4" gives rows 12
        // and columns 4, which are passed to the storage loader in the order columns then rows.
        StringTokenizer tokenizer = new StringTokenizer(props.getString(key), ",");
        int rows = Integer.parseInt(tokenizer.nextToken());
        int columns = Integer.parseInt(tokenizer.nextToken());
        _tables.put(table_name, ReportTableProviderStorage.load(table_name, props, columns, rows));
      }
    }
  }

  public String getTemplateName()
  {
    return _template_name;
  }

  public void setTemplateName(String template_name)
  {
    _template_name = template_name;
  }

  public boolean isCompound()
  {
    return _is_compound;
  }

  public void setCompound(boolean compound)
  {
    this._is_compound = compound;
  }

  public boolean isHeaderFooterRenderingEnabled()
  {
    return _render_header;
  }

  public void setHeaderFooterRenderingEnabled(boolean render_header)
  {
    this._render_header = render_header;
  }

  /**
   * Starts as the shared null provider, so a provider without an explicit parent still returns
   * placeholders instead of failing.
   */
  private ReportDataProvider _parent = NullDataProvider.INSTANCE;

  private boolean _is_compound = false;

  /**
   * Disabled for a new instance; load sets it to true when the saved data lacks the RHF key.
   */
  private boolean _render_header = false;

  private String _template_name;

  /**
   * When null, text lookups use the global TextFactory instead.
   */
  private PropertyResourceBundle _text_factory = null;

  private List<String> _subsections = new ArrayList<String>();

  private HashMap<String, String> _strings = new HashMap<String, String>();

  private HashMap<String, String[]> _string_lists = new HashMap<String, String[]>();

  private HashMap<String, Integer> _ints = new HashMap<String, Integer>();

  private HashMap<String, ReportTableProvider> _tables = new HashMap<String, ReportTableProvider>();

  private HashMap<String, Boolean> _booleans = new HashMap<String, Boolean>();

  private HashMap<String, String> _links = new HashMap<String, String>();

  /**
   * Each kind's prefix ends in a dot, so "STRING_LIST." keys never start with "STRING." and the
   * two kinds stay separate on load.
   */
  private static final String STRING_LABEL = "STRING.";

  private static final String STRING_LIST_LABEL = "STRING_LIST.";

  private static final String BOOLEAN_LABEL = "BOOLEAN.";

  private static final String INTEGER_LABEL = "INTEGER.";

  private static final String TABLE_LABEL = "TABLE.";

  private static final String LINK_LABEL = "LINK.";

  private static final String TEMPLATE_NAME_LABEL = "TEMPLATE_NAME";

  private static final String COMPOUND_LABEL = "COMPOUND";

  private static final String SUBSECTIONS_LABEL = "SUBSECTIONS";

  private static final String RENDER_HEADER_FOOTER_LABEL = "RHF";
}
