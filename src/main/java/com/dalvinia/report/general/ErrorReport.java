/*
 * Builds a compound report named "error" from a header text and message lines. The constructor
 * adds a header section, one message section holding every line, and a footer section, all under
 * the root section. It then puts the header text into the report's data provider and calls
 * initializeSharedDataProvider last. The two- and three-line constructors wrap their lines in an
 * array and delegate to the array constructor.
 */
package com.dalvinia.report.general;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.MessageSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class ErrorReport extends CompoundReport
  {
    public ErrorReport(String header, String[] lines)
      {
        super("error");

        setHeaderSection(new HeaderSection(getRootSection()));

        MessageSection message_section = new MessageSection(getRootSection(), "messages");
        // Each line becomes one message, in array order. A null array throws here, while null
        // elements are passed to addMessage as they are.
        for (String line : lines)
          message_section.addMessage(line);
        addSection(message_section);

        setFooterSection(new FooterSection(getRootSection()));

        ReportDataProvider provider = getReportDataProvider();
        provider.addString("header.title1", header);
        // title2 is given an empty string rather than left unset, so the header carries only the
        // caller's title.
        provider.addString("header.title2", "");

        initializeSharedDataProvider();
      }

    @Override
    public ReportSection getDefaultSection()
    {
      return getRootSection();
    }

    public String getReportKey()
      { return "error"; }

    /**
     * Both lines are passed on as given, including nulls.
     */
    public ErrorReport(String header, String line1, String line2)
      {
        this(header, new String[] {line1, line2});
      }

    public ErrorReport(String header, String line1, 
                       String line2, String line3)
      {
        this(header, new String[] {line1, line2, line3});
      }


  }
