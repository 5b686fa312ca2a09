/*
 * Implements ReportDataProvider without storing anything: every add and set call is discarded, and
 * each getter returns a fixed fallback. ReportSectionDataProvider uses INSTANCE as its default
 * parent and as the replacement for a null parent, so this class ends every lookup chain. The
 * fallbacks differ by type: "(name)" for strings and text, an empty list, FALSE, -1, or null for
 * links, tables, template name and subsections. Most getters log the missing name through
 * Debug.log so unresolved template fields can be traced.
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
 * A Data provider implementation that returns default values for everything.
 */
public class NullDataProvider implements ReportDataProvider {

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#setTextFactory(java.util.PropertyResourceBundle)
	 */
	@Override
	public void setTextFactory(PropertyResourceBundle text_factory) {
		// Do nothing
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#addString(java.lang.String, java.lang.String)
	 */
	@Override
	public void addString(String name, String value) {
		// Do Nothing
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getString(java.lang.String)
	 */
	@Override
	public String getString(String name) {
		// Wraps the name in parentheses, so a missing field "title" renders visibly as "(title)"
		// instead of failing.
		Debug.log.out ("NullDataProvider.getString() - not found in provider: "+name);
		return ("("+name+")");
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#addStringList(java.lang.String, java.util.List)
	 */
	@Override
	public void addStringList(String name, List<String> values) {
		// Do nothing
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getStringList(java.lang.String)
	 */
	@Override
	public List<String> getStringList(String name) {
		Debug.log.out ("NullDataProvider.getStringList() - not found in provider: "+name);
		// A new empty list on each call, so a caller can change it without affecting later
		// lookups.
		return (new ArrayList<String>());
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#addBoolean(java.lang.String, java.lang.Boolean)
	 */
	@Override
	public void addBoolean(String name, Boolean value) {
		// Do Nothing
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getBoolean(java.lang.String)
	 */
	@Override
	public Boolean getBoolean(String name) {

		// Booleans are not logged; a flag missing from the whole chain simply reads as false.
		return (Boolean.FALSE);

	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#addInteger(java.lang.String, int)
	 */
	@Override
	public void addInteger(String name, int value) {
		// Do Nothing
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getInteger(java.lang.String)
	 */
	@Override
	public int getInteger(String name) {
		Debug.log.out ("NullDataProvider.getInteger() - not found in provider: "+name);
		// -1 is the "not found" value that ReportSectionDataProvider.getInteger documents for a
		// name absent everywhere.
		return (-1);

	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#addLink(java.lang.String, java.lang.String)
	 */
	@Override
	public void addLink(String name, String value) {
		// Do Nothing
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getLink(java.lang.String)
	 */
	@Override
	public String getLink(String name) {
		Debug.log.out ("NullDataProvider.getLink() - not found in provider: "+name);
		// A missing link comes back as null, so the template side has to handle null rather than a
		// placeholder string.
		return (null);

	}
	
	/**
	 * Attempts to retrieve a help link. Doesn't really make sense at this level.
	 */
	
	@Override
	public String getHelpLink(String page) {
		
		Debug.log.out ("NullDataProvider.getHelpLink() - not found in provider: "+page);
		// Unlike ReportSectionDataProvider, which builds the link from the online manual prefix,
		// no help link exists at this level.
		return (null);
		
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#addTable(java.lang.String, com.dalvinia.datamodel.TabularDataListProvider)
	 */
	@Override
	public void addTable(String name, TabularDataListProvider table) {
		// Do nothing
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getTable(java.lang.String)
	 */
	@Override
	public ReportTableProvider getTable(String name) {
		Debug.log.out ("NullDataProvider.getTable() - not found in provider: "+name);
		// Null marks a table found nowhere in the chain.
		return (null);
				
	}

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#load(java.io.InputStream)
	 */
	@Override
	public void load(InputStream instream) throws IOException {
		// Do nothing
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#save(java.io.OutputStream)
	 */
	@Override
	public void save(OutputStream outstream) throws IOException {
		// Do nothing
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#setTemplateName
	 */

	@Override
	public void setTemplateName(String template) {
		// do nothing
		
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getTemplateName
	 */

	@Override
	public String getTemplateName() {
		// No template is known here, so the name is null.
		return (null);
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#setCompound
	 */
	
	@Override
	public void setCompound(boolean compound) {
		// do nothing
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#isCompound
	 */
	

	@Override
	public boolean isCompound() {
		// Never compound, because nothing can be set.
		return (false);
	}
	

	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getNBText
	 */
		
	@Override
	public String getNBText(String name) {
		Debug.log.out ("NullDataProvider.getNBText() - not found in provider: "+name);
		// Same placeholder as getText; spaces in the name are not replaced with &nbsp; here, so "a
		// b" gives "(a b)".
		return ("("+name+")");
	}
	
	/**
	 * @see com.dalvinia.report.provider.ReportDataProvider#getText
	 */
	
	@Override
	public String getText(String name) {
		Debug.log.out ("NullDataProvider.getText() - not found in provider: "+name);
		return ("("+name+")");
	}
	
	@Override
	public void addSubSection(String id) {
		// Do Nothing
		
	}
	
	@Override
	public List<String> getSubSections () {
		
		// Returns null, not an empty list as getStringList does, so callers reaching this provider
		// must check for null.
		return (null);
		
	}
	
	/**
	 * One shared instance is enough because the class holds no state.
	 */
	public static final NullDataProvider INSTANCE = new NullDataProvider(); 
}
