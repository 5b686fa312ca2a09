package com.dalvinia.report;

import com.dalvinia.report.builder.ReportIndex;
import com.dalvinia.report.builder.ReportResourceManager;
import com.dalvinia.report.builder.ReportSection;

import java.awt.Dimension;

/**
 * A report registered with the {@link ReportManager}, which serves its resources by the id it
 * was given at registration.
 */
public interface Report2
{
    int getId();

    void setId(int id);

    String getName();

    String getURL();

    String getReportKey();

    ReportSection getDefaultSection();

    ReportGuiEventListener getGuiEventListener();

    void setGuiEventListener(ReportGuiEventListener listener);

    ReportResourceManager getResourceManager();

    ReportIndex getIndex();

    Dimension getDefaultChartSize();
}
