/*
 * Builds the top-level servers section: a summary child always, and only when the test definition
 * declares at least one server, a checklist, one ServerSection per server from the analysis and a
 * cross-server metrics section, in that order. The presence test reads the server count from the
 * test definition, while the loop walks the analysis facade's servers.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class ServersSection extends CompoundSection
{
	public static final String REPORT_ID = "servers";

	public ServersSection(ReportSection section, LoadtestAnalysisFacade analysis)
	{
		super(section, REPORT_ID);
		
		addSection(new ServerSummarySection(this,analysis));
		if(analysis.getResult().getDefinition().getServerDefinition().getNumberServers()>0)
		{
			addSection(new ServerChecklistSection(this,analysis));
			for(ServerAnalysisFacade server : analysis.getServers())
			{
				addSection(new ServerSection(this,analysis,server));
			}

			addSection(new ServerMetricsSection(this,analysis));
		}
		
		// Registers this section in the report index under "servers", whether or not any server
		// children were added.
		getReport().getIndex().addEntry(REPORT_ID,this);
		
		setShowInParent(false);
	}

	public String getTitle()
	{
		return TextFactory.getText("Servers");
	}

	public String getHeading()
	{
		return getTitle();
	}

	public String getDescription()
	{
		return TextFactory.getText("ServersSection.description");
	}

	protected String getTemplateName()
	{
		return "SimpleSection.html";
	}

	public boolean isExpandedByDefault()
	{
		return true;
	}


}
