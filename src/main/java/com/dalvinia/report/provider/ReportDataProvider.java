package com.dalvinia.report.provider;

import com.dalvinia.datamodel.TabularDataListProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.PropertyResourceBundle;

/**
 * The named values (texts, strings, numbers, flags, links, tables and sub-sections) that a report
 * section hands to its template. A value missing here is looked up in the parent provider.
 */
public interface ReportDataProvider
{
    void setTextFactory(PropertyResourceBundle text_factory);

    String getText(String name);

    /**
     * @return the text with non-breaking spaces.
     */
    String getNBText(String name);

    void addString(String name, String value);

    String getString(String name);

    void addStringList(String name, List<String> values);

    List<String> getStringList(String name);

    void addInteger(String name, int value);

    int getInteger(String name);

    void addBoolean(String name, Boolean value);

    Boolean getBoolean(String name);

    void addTable(String name, TabularDataListProvider table);

    ReportTableProvider getTable(String name);

    void addLink(String name, String value);

    String getLink(String name);

    String getHelpLink(String page);

    void addSubSection(String id);

    List<String> getSubSections();

    String getTemplateName();

    void setTemplateName(String template_name);

    boolean isCompound();

    void setCompound(boolean compound);

    void save(OutputStream outstream) throws IOException;

    void load(InputStream instream) throws IOException;
}
