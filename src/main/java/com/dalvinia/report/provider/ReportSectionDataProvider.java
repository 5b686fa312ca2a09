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
 * A parent/child based report data provider that works for any report section.
 * Supports addition of collections by type of data and also supports
 * inheritance of data from a parent data provider unless an addition
 * is made to the child that overrides the data in the parent.
 */
public class ReportSectionDataProvider implements ReportDataProvider {

	/**
	 * Sets the parent of the data provider so that you can get data from the 
	 * parent that is not overridden in the child.
	 * @param parent the parent data provider
	 */
	
	public void setParent (ReportDataProvider parent) {

		_parent = parent;
		
		// A null parent is replaced by the shared NullDataProvider. Every lookup can then delegate
		// without a null check, and every chain ends in its default values.
		if (_parent == null) {
			
			_parent = NullDataProvider.INSTANCE;
			
		}
		
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#setTextFactory(java.util.PropertyResourceBundle)
	 */
	@Override
	public void setTextFactory(PropertyResourceBundle text_factory) {

		_text_factory = text_factory;

	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getText(java.lang.String)
	 */
	@Override
	public String getText(String name) {
		
		String value;
		
		// When no bundle was set, text comes from TextFactory instead.
		if (_text_factory == null) {
			
			value = TextFactory.getText (name);
			
		} else {
		
			value = (String) _text_factory.handleGetObject (name);
			
		}
		
		if (value == null) {

			// Text not found locally is resolved up the parent chain.
			return (_parent.getText (name));

		} else {

			return (value);

		}

	}


	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getNBText(java.lang.String)
	 */
	@Override
	public String getNBText(String name) {
		
		String value;
		
		if (_text_factory == null) {
			
			value = TextFactory.getText (name);
			
		} else {
		
			value = (String) _text_factory.handleGetObject (name);
			
		}
		
		// Only a locally found value is converted here; a value from the parent comes back through
		// the parent's getNBText. Each space becomes &nbsp; so the label does not wrap: "Average
		// Duration" becomes "Average&nbsp;Duration".
		if (value == null) {

			return (_parent.getNBText (name));

		} else {

			// Nobreak version
			
			return (value.replace (" ", "&nbsp;"));

		}
		
	}

	
	/**
	 * Adds a string value with the specified name to the model.
	 * @param name name of the template field
	 * @param value the value that template field should be set to
	 */
	
	public void addString (String name, String value) {
		
		// A duplicate name is only logged, and the new value replaces the old one. The other add
		// methods follow the same rule.
		if (_strings.get (name) != null) {

			Debug.log.out ("ReportSectionDataProvider.addString() - duplicate entry for: "+name+"="+value);
			
		}
		
		_strings.put (name, value);
		
	}

	/**
	 * Gets the string value with the specified name.
	 * If the name does not exist the call is delegated to the parent and so on up the 
	 * parent hierarchy until a value is found or we run out of parents.
	 * @param name name of the field whose value is needed
	 * @return the corresponding string value or the parent's fallback value
	 */
	
	public String getString (String name) {

		String value = _strings.get (name);
		// A name stored with a null value counts as missing and falls through to the parent.
		if (value == null) {
			
			return (_parent.getString (name));
			
		}
		
		return (value);
		
	}


	/**
	 * Adds a list of string values with the specified name to the model.
	 * This list can be iterated over in the template allowing you to have
	 * bullet lists for example. Contents of the array are copied when
	 * added so they can be modified by the caller.
	 * @param name name of the template field
	 * @param values the value that template field should be set to
	 */
	
	public void addStringList (String name, List<String> values) {
		
		if (_string_lists.get (name) != null) {

			Debug.log.out ("ReportSectionDataProvider.addStringList() - duplicate entry for: "+name);			
			
		}
		
		// Copied into an array, so later changes to the caller's list do not reach the provider.
		String strings [] = values.toArray (new String [values.size()]);
		
		_string_lists.put (name, strings);
		
	}

	/**
	 * Gets a list of strings with the specified name.
	 * If the name does not exist the call is delegated to the parent and so on up the 
	 * parent hierarchy until a list is found or we run out of parents.
	 * @param name name of the field whose value is needed
	 * @return the corresponding string list or the parent's fallback list
	 */
	
	public List<String> getStringList (String name) {

		String value[] = _string_lists.get (name);
		if (value == null) {
			
			return (_parent.getStringList (name));
			
		}
		
		// Each call returns a new list, so callers may modify it freely.
		List<String> list = new ArrayList<String>();
		Collections.addAll (list, value);
		return (list);
		
	}

	/**
	 * Adds an integer value with the specified name to the model.
	 * @param name name of the template field
	 * @param value the value that template field should be set to
	 */
	
	public void addInteger (String name, int value) {
		
		if (_ints.get (name) != null) {

			Debug.log.out ("ReportSectionDataProvider.addInteger() - duplicate entry for: "+name+"="+value);			
			
		}
		
		_ints.put (name, value);
		
	}
	
	/**
	 * Gets the integer value with the specified name or -1 if the name does not exist.
	 * If the name does not exist the call is delegated to the parent and so on up the 
	 * parent hierarchy until a value is found or we run out of parents.
	 * @param name name of the field whose value is needed
	 * @return the corresponding int value or -1
	 */
	
	public int getInteger (String name) {

		Integer value = _ints.get (name);
		if (value == null) {
			
			return (_parent.getInteger (name));
			
		}
		
		return (value);
		
	}

	/**
	 * Adds a boolean value with the specified name to the model.
	 * @param name name of the template field
	 * @param value the value that template field should be set to
	 */
	
	public void addBoolean (String name, Boolean value) {
		
		if (_booleans.get (name) != null) {
			
			// Re-adding the same value is silent. Only a differing value is logged, and the new
			// value still wins.
			if (!value.equals (_booleans.get (name))) {
				
				Debug.log.out ("ReportSectionDataProvider.addBoolean() - conflicting entry for: "+name+"="+value);								
			}
				
		}
		
		_booleans.put (name, value);
		
	}

	/**
	 * Gets the boolean value with the specified name.
	 * If the name does not exist the call is delegated to the parent and so on up the 
	 * parent hierarchy until a value is found or we run out of parents.
	 * @param name name of the field whose value is needed
	 * @return the corresponding boolean value or the parent's fallback value
	 */
	
	public Boolean getBoolean (String name) {

		Boolean value = _booleans.get (name);
		if (value == null) {
			
			return (_parent.getBoolean (name));
			
		}
		
		return (value);
		
	}

	/**
	 * Adds a simple table (model in tabular model format) with the specified 
	 * name to the model.
	 * @param name name of the field
	 * @param table the table information 
	 */
	
	public void addTable (String name, TabularDataListProvider table) {
		
		if (_tables.get (name) != null) {
			
			Debug.log.out ("ReportSectionDataProvider.addTable() - duplicate entry for: "+name);			
			
		}

		_tables.put (name, table);
		
	}

	/**
	 * Gets the table model with the specified name or null if the name does not exist.
	 * If the name does not exist the call is delegated to the parent and so on up the 
	 * parent hierarchy until a value is found or we run out of parents.
	 * @param name name of the field whose value is needed
	 * @return the corresponding table model or null
	 */
	
	public ReportTableProvider getTable (String name) {
		
		ReportTableProvider table = _tables.get (name);
		if (table == null) {
			
			return (_parent.getTable (name));

		} 
		
		return (table);
		
	}

	/**
	 * Adds a link value with the specified name to the model.
	 * @param name name of the template field
	 * @param value the value (URL or URI) that template field should link to
	 */
	
	public void addLink (String name, String value) {
		
		if (_links.get (name) != null) {

			Debug.log.out ("ReportSectionDataProvider.addLink() - duplicate entry for: "+name+"="+value);						
			
		}
		
		_links.put (name, value);
		
	}
	
	/**
	 * Gets the link value with the specified name or null if the name does not exist.
	 * If the name does not exist the call is delegated to the parent and so on up the 
	 * parent hierarchy until a value is found or we run out of parents.
	 * @param name name of the field whose value is needed
	 * @return the corresponding link value or null
	 */
	
	public String getLink (String name) {
		
		String value = _links.get (name);
		if (value == null) {
			
			return (_parent.getLink (name));
			
		}
		
		return (value);
		
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getHelpLink
	 */
	
	@Override
	public String getHelpLink(String page) {
		
		// The page name is appended directly to the manual prefix, with no separator added.
		return (SystemProperties.getInstance().getOnlineManualLinkPrefix() + page);
		
	}

	/**
	 * Adds a sub section to the data and stores it
	 * @param id the sub section id
	 */
	public void addSubSection (String id) {
		
		_subsections.add (id);
		
	}
	
	/**
	 * Gets all sub sections as a list
	 * 
	 * @return the list of sub section ids
	 */
	
	@Override
	public List<String> getSubSections() {

		// Returns the backing list itself, so changes made through it are what save writes.
		return (_subsections);
		
	}
	
	/**
	 * Saves the provider details in the output stream
	 * 
	 * @param outstream the out stream 
	 */
	
	public void save (OutputStream outstream) throws IOException {

		PropertyMap props = new PropertyMap();
		
		saveProperties (props);

		props.save (outstream, "no comment");
		
	}

	/**
	 * Each entry is written under a type prefix plus its name, so string "title" is stored as
	 * "STRING.title". loadProperties uses the prefix to route each key back to the right map.
	 * Tables are written by ReportTableProviderStorage and read back from "TABLE." keys.
	 */
	protected void saveProperties (PropertyMap props) {

		for (String key : _strings.keySet()) {
			
			props.setString (STRING_LABEL+key, _strings.get (key));
			
		}

		for (String key : _string_lists.keySet()) {
			
			props.setString (STRING_LIST_LABEL+key, 
					StringUtils.encodeArray (_string_lists.get (key)));
			
		}

		for (String key : _booleans.keySet()) {
			
			props.setBoolean (BOOLEAN_LABEL+key, _booleans.get (key));
			
		}

		for (String key : _ints.keySet()) {
			
			props.setInt (INTEGER_LABEL+key, _ints.get (key));
			
		}
		
		for (String key : _tables.keySet()) {
			
			ReportTableProviderStorage.store (_tables.get (key), key, props);
														
		}
		
		for (String key : _links.keySet()) {
			
			props.setString (LINK_LABEL+key, _links.get (key));
			
		}

		// The subsections key is written only when the list is not empty. On load, an absent key
		// leaves the list unchanged.
		if (_subsections.size() > 0) {

			 String subsections_encoded = StringUtils.encodeArray (_subsections.toArray 
					(new String [_subsections.size()]));
			
			props.setString (SUBSECTIONS_LABEL, subsections_encoded);
							 
		}

		if (_template_name != null) {

			props.setString (TEMPLATE_NAME_LABEL, _template_name);
			
		}

		// Both flags are written unconditionally, so a loaded provider always restores them.
		props.setBoolean (COMPOUND_LABEL, _is_compound);
		props.setBoolean (RENDER_HEADER_FOOTER_LABEL, _render_header);
		
	}
	
	/**
	 * Loads the provider details from the input stream
	 * 
	 * @param instream the in stream 
	 */
	
	public void load (InputStream instream) throws IOException {

		PropertyMap props = new PropertyMap();
		
		props.load (instream);
		
		// Loaded entries are merged into the current maps and subsections are appended, so loading
		// belongs on a fresh provider.
		loadProperties (props);
		
	}

	protected void loadProperties (PropertyMap props) throws IOException {

		String subsections_encoded;
		
		// An absent key leaves the template name null.
		_template_name = props.getString (TEMPLATE_NAME_LABEL);
		
		_is_compound = props.getBoolean (COMPOUND_LABEL, false);

		// A file without the header/footer key loads as enabled, while a new provider starts
		// disabled.
		_render_header = props.getBoolean (RENDER_HEADER_FOOTER_LABEL, true);
		
		subsections_encoded = props.getString (SUBSECTIONS_LABEL);
		if (subsections_encoded != null) {
			
			String subsections [] = StringUtils.decodeArray (subsections_encoded);
			_subsections.addAll (Arrays.asList (subsections));
			
		}
		
		for (String key : props.getKeys()) {
			
			// Keys are matched by prefix. "STRING_LIST." keys do not start with "STRING.", so the
			// two kinds never collide.
			if (key.startsWith (STRING_LABEL)) {
				
				String string_name = key.substring (STRING_LABEL.length());
				_strings.put (string_name, props.getString (key));
				
			} if (key.startsWith (STRING_LIST_LABEL)) {
				
				String list_name = key.substring (STRING_LIST_LABEL.length());
				_string_lists.put (list_name, StringUtils.decodeArray (props.getString (key)));
				
			} else if (key.startsWith (BOOLEAN_LABEL)) {
				
				String boolean_name = key.substring (BOOLEAN_LABEL.length());
				_booleans.put (boolean_name, props.getBoolean (key));
				
			} else if (key.startsWith (INTEGER_LABEL)) {

				String int_name = key.substring (INTEGER_LABEL.length());
				_ints.put (int_name,  props.getInt (key));

			} else if (key.startsWith (LINK_LABEL)) {

				String link_name = key.substring (LINK_LABEL.length());
				_links.put (link_name, props.getString (key));

			} else if (key.startsWith (TABLE_LABEL)) {
				
				String table_name = key.substring (TABLE_LABEL.length());

				// The table value is "rows,columns", split on commas, so "10,3" means 10 rows and
				// 3 columns. The storage load takes columns before rows.
				StringTokenizer tokenizer = new StringTokenizer (props.getString (key), ",");
				
				int rows = Integer.parseInt (tokenizer.nextToken());
				int columns = Integer.parseInt (tokenizer.nextToken());
				_tables.put (table_name, ReportTableProviderStorage.load (table_name, props, columns, rows)); 
								
			}
			
		}
	
	}
		
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#setCompound
	 */

	public void setCompound (boolean is_compound) {
		
		_is_compound = is_compound;
		
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#isCompound
	 */

	public boolean isCompound () {
		
		return (_is_compound);
		
	}
	
	
	public void setTemplateName (String template_name) {
		
		_template_name = template_name;
		
	}
	
	public String getTemplateName () {
		
		return (_template_name);
		
	}

	public boolean isHeaderFooterRenderingEnabled() {
		
		return (_render_header);
		
	}
	
	public void setHeaderFooterRenderingEnabled(boolean render_header) {
		
		_render_header = render_header;
		
	}

	/**
	 * Never null, because setParent substitutes NullDataProvider.
	 */
	private ReportDataProvider _parent = NullDataProvider.INSTANCE;
	private boolean _is_compound = false;
	private boolean _render_header = false;
	private String _template_name;
	
	private PropertyResourceBundle _text_factory = null;
	
	private List<String> _subsections = new ArrayList<>();
	
	private HashMap<String, String> _strings = new HashMap<String, String>();
	private HashMap<String, String []> _string_lists = new HashMap<String, String []>();
	private HashMap<String, Integer> _ints = new HashMap<String, Integer>();
	private HashMap<String, ReportTableProvider> _tables = new HashMap<String, ReportTableProvider>();
	private HashMap<String, Boolean> _booleans = new HashMap<String, Boolean>();
	private HashMap<String, String> _links = new HashMap<String, String>();

	/**
	 * These prefixes and labels are part of the saved format. Changing one means files saved under
	 * the old name load without those entries.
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
