package com.dalvinia.plugin.wpicore.editors.reports;

import java.util.ArrayList;

import com.dalvinia.report.builder.ReportSection;

/**
 * Told which report section the user chose, with the sections checked as visible.
 */
public interface ReportSectionChooserListener
{
    public void reportSectionChosen(ReportSection section, ArrayList<Object> selected);
}
