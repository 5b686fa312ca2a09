package com.dalvinia.report.provider;

/**
 * A column of a table in a report: its title, description, footer and alignment.
 */
public interface ReportTableColumn
{
    enum Alignment
    {
        LEFT, CENTER, RIGHT
    }

    String getName();

    boolean hasDescription();

    String getDescription();

    boolean isRightAligned();

    boolean isCenterAligned();

    String getFooter();

    Alignment getAlignment();
}
