/*
 * Defines the security operations section of the baseline report, with a localized title and
 * description, rendered by the "baseline/SecurityOps.html" template. The template receives the
 * whole shared BaselineReportModel under the key "data", alongside whatever the base class
 * registers.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

public class SecurityOpsSection extends ReportSection {

	private BaselineReportModel	_model;
	
	public SecurityOpsSection(ReportSection parent, BaselineReportModel model) {
		super(parent, NAME);
		_model= model;
	}

    protected String getTemplateName() {
        return "baseline/SecurityOps.html";
    }


    public String getTitle() {
        return TextFactory.getText("Baseline.SecurityOps.title");
    }
    public String getDescription() {
        return TextFactory.getText("Baseline.SecurityOps.description");
    }
    
    protected void registerData(HashMap report_data) {
        super.registerData(report_data);
        report_data.put("data", _model);
    }


    public final static String NAME= "SecurityOps";
}
