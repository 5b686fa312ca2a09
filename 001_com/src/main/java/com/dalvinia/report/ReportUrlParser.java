package com.dalvinia.report;

import java.util.Map;
import java.util.Properties;

/**
 * The parts of a request URL of a report: the path below the report server's base URL and the
 * query parameters.
 */
public interface ReportUrlParser
{
    String getUrl();

    /**
     * Puts the query parameters into the given map.
     */
    void storeProperties(Map<? super String, ? super String> props);

    Properties getProperties();

    /**
     * @return the URL without its query.
     */
    String getFullPath();

    /**
     * @return the path below the base URL, without the query.
     */
    String getPath();

    String[] getReportPathSegments();

    /**
     * Releases what the parser holds.
     */
    void dispose();
}
