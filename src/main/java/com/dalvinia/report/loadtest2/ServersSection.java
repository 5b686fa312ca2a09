package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

/**
 * Report section that contains multiple server performance analysis sections.
 */
public class ServersSection extends CompoundSection
{
    public static final String REPORT_ID = "servers";

    /**
     * Creates a new servers section, which contains a server check list, a section for
     * each server and a server metrics section.
     * @param parent the parent section
     * @param analysis the load test analysis
     */
    public ServersSection(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID);

        // With no servers defined, no subsections are added, but the section is still registered
        // in the index below.
        if (analysis.getResult().getDefinition().getServerDefinition().getNumberServers() > 0)
        {
            // Order in the report: checklist, then one section per server in getServers order,
            // then the cross-server metrics section.
            addSection(new ServerChecklistSection(this, analysis));

            for (ServerAnalysisFacade server : analysis.getServers())
            {
                addSection(new ServerSection(this, analysis, server));
            }

            addSection(new ServerMetricsSection(this, analysis));
        }

        // Registered under REPORT_ID whether or not it has subsections.
        getReport().getIndex().addEntry(REPORT_ID, this);
        setShowInParent(false);
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Servers");
    }

    @Override
    public String getHeading()
    {
        return getTitle();
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("ServersSection.description");
    }

    protected String getTemplateName()
    {
        return "SimpleSection.html";
    }

    @Override
    public boolean isExpandedByDefault()
    {
        return true;
    }
}
