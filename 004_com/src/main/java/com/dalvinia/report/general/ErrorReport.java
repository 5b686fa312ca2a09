/*
 * Builds a standalone report with the key "error". It shows a header title and a list of message
 * lines between a header section and a footer section. The two-line and three-line constructors
 * only pack their lines into an array for the main constructor.
 */
package com.dalvinia.report.general;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.MessageSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class ErrorReport extends CompoundReport {

	public ErrorReport(String header, String[] lines) {
		super("error");
		setHeaderSection(new HeaderSection(getRootSection()));
		MessageSection message_section = new MessageSection(getRootSection(),"messages");
		// Messages keep the order of the array, and each element becomes one message.
		for (String line : lines) {
			message_section.addMessage(line);
		}
		addSection(message_section);
		setFooterSection(new FooterSection(getRootSection()));
		ReportDataProvider provider = getReportDataProvider();
		provider.addString("header.title1",header);
		provider.addString("header.title2","");
		// Runs last, after all sections and the header strings have been added.
		initializeSharedDataProvider();
	}

	public ErrorReport(String header, String line1, String line2) {
		this(header,new String[] {line1, line2});
	}

	public ErrorReport(String header, String line1, String line2, String line3) {
		this(header,new String[] {line1, line2, line3});
	}

	@Override
	public ReportSection getDefaultSection() {
		// The messages, header and footer all hang off the root section, which also serves as the
		// default.
		return getRootSection();
	}

	@Override
	public String getReportKey() {
		return "error";
	}
}
