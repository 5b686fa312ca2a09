package com.dalvinia.report.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.report.ReportDispatchResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;

import org.junit.Test;

/**
 * Tables handed to report templates, as a section saves and restores them, and report content
 * read as a stream.
 */
public class ReportTableStorageTest
{
    /** Two columns (name, count), two rows; the second row has no name. */
    private static final TabularDataProvider TABLE = new TabularDataProvider()
    {
        public int getNumberColumns() { return 2; }
        public int getNumberRows() { return 2; }
        public boolean isColumnNumeric(int column) { return column == 1; }
        public String getColumnTitle(int column, MetricRenderingContext context) { return column == 0 ? "Name" : "Count"; }
        public String getColumnDescription(int column, MetricRenderingContext context) { return null; }
        public String getColumnFooter(int column, MetricRenderingContext context) { return column == 1 ? "7" : null; }
        public String getValue(int row, int column, MetricRenderingContext context)
        {
            if (column == 1) return String.valueOf(3 + row);
            return row == 0 ? "home" : "";
        }
    };

    @Test
    public void tableSurvivesStoreAndLoad() throws Exception
    {
        ReportDataProvider provider = new ReportSectionDataProvider();
        provider.addTable("t", new TabularDataListProvider(TABLE, PlainContext.INSTANCE));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        provider.save(saved);
        ReportSectionDataProvider loaded = new ReportSectionDataProvider();
        loaded.load(new java.io.ByteArrayInputStream(saved.toByteArray()));

        ReportTableProvider table = loaded.getTable("t");
        assertEquals(2, table.getColumns().size());
        assertEquals("Count", table.getColumns().get(1).getName());
        assertTrue(table.getColumns().get(1).isRightAligned());
        assertFalse(table.getColumns().get(0).isRightAligned());
        assertEquals("7", table.getColumns().get(1).getFooter());
        assertEquals(2, table.getRows().size());
        assertEquals("home", table.getRows().get(0).getCells().get(0).getValue());
        assertEquals("&nbsp;", table.getRows().get(1).getCells().get(0).getValue());
        assertEquals("4", table.getRows().get(1).getCells().get(1).getValue());
    }

    @Test
    public void explicitAlignmentAndFooterFlag()
    {
        TabularDataListProvider list = new TabularDataListProvider(TABLE, PlainContext.INSTANCE);
        list.setColumnAlignment(new ReportTableColumn.Alignment[] { ReportTableColumn.Alignment.CENTER, ReportTableColumn.Alignment.LEFT });
        assertTrue(list.getColumns().get(0).isCenterAligned());
        assertFalse(list.getColumns().get(1).isRightAligned());
        assertTrue(list.hasFooter());
    }

    @Test
    public void shippedSectionTemplateRendersHeadingAndTable() throws Exception
    {
        ReportSectionDataProvider provider = new ReportSectionDataProvider();
        provider.addString("heading", "Testcases");
        provider.addTable("table", new TabularDataListProvider(TABLE, PlainContext.INSTANCE));

        Configuration config = new Configuration();
        config.setDirectoryForTemplateLoading(new File("src/main/resources/config/reports"));
        config.setObjectWrapper(ObjectWrapper.BEANS_WRAPPER);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("dp", provider);
        StringWriter out = new StringWriter();
        config.getTemplate("loadtest/TestcasesSummary.html", "UTF-8").process(data, out);

        String html = out.toString();
        assertTrue(html.contains("<h2>Testcases</h2>"));
        assertTrue(html.contains("<th>Count</th>"));
        assertTrue(html.contains("<td class=\"right\">4</td>"));
        assertTrue(html.contains("<tr class=\"footer\">"));
        assertFalse(html.contains("(description)"));
    }

    @Test
    public void contentIsReadAsAStream() throws Exception
    {
        ReportDispatchResult result = new ReportDispatchResult()
        {
            public String getName() { return "page"; }
            public String getMimeType() { return "text/html"; }
            public void writeContent(OutputStream out) throws Exception
            {
                for (int i = 0; i < 2000; i++)
                    out.write("<p>line</p>\n".getBytes(StandardCharsets.UTF_8));
            }
        };
        ExecutorService service = Executors.newSingleThreadExecutor();
        try (InputStream in = result.getInputStream(service))
        {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            in.transferTo(read);
            assertEquals(2000 * 12, read.size());
        }
        finally
        {
            service.shutdown();
        }
        assertEquals("text/html", result.getContentType());
    }

    @Test
    public void aFailedWriteIsReportedToTheReader() throws Exception
    {
        ReportDispatchResult result = new ReportDispatchResult()
        {
            public String getName() { return "page"; }
            public String getMimeType() { return "text/html"; }
            public void writeContent(OutputStream out) throws Exception
            {
                out.write("<p>line</p>\n".getBytes(StandardCharsets.UTF_8));
                throw new IllegalStateException("no more data");
            }
        };
        ExecutorService service = Executors.newSingleThreadExecutor();
        try (InputStream in = result.getInputStream(service))
        {
            assertThrows(IOException.class, () -> in.transferTo(new ByteArrayOutputStream()));
        }
        finally
        {
            service.shutdown();
        }
    }
}
