package com.dalvinia.report;

import java.util.Properties;

/**
 * The parts of a request URL of a report: the path below the report server's base URL and the
 * query parameters.
 */
public interface ReportUrlParser
{
    Properties getProperties();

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
