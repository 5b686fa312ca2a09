package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.ReportSection;

/**
 * Told when a report viewer moves to another section of the report.
 */
public interface ReportNavigationListener
{
    public void navigationChanged(ReportSection section);
}
