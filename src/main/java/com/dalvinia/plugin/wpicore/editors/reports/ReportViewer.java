/*
 * Contract for viewers plugged in through the reportViewer extension point. ReportEditorPanel
 * creates the control, navigates it to sections, forwards print and save, stops navigation on
 * generation errors and listens for navigation.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface ReportViewer
{
    public Control createControl(Composite parent);
    public void navigateTo(CompoundReport report, ReportSection section);

    public void addNavigationListener(ReportNavigationListener listener);
    public void stopNavigation();
    public void saveReport();
    public void printReport();
    public void dispose();
}
