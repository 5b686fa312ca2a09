package com.dalvinia.report;

import java.io.OutputStream;

/**
 * A report result that needed no work to produce: its content is known when it is made (for
 * instance the empty answer to an action the report editor carries out itself), so the report
 * protocol serves it directly.
 */
public class NoopReportResult extends ReportDispatchResult
{
    public NoopReportResult(String name, String mime_type, byte[] content)
    {
        _name = name;
        _mime_type = mime_type;
        _content = content;
    }

    public String getName()
    {
        return _name;
    }

    public String getMimeType()
    {
        return _mime_type;
    }

    /**
     * @return the content, the array itself
     */
    public byte[] getContent()
    {
        return _content;
    }

    public void writeContent(OutputStream out) throws Exception
    {
        out.write(_content);
    }

    private final String _name;
    private final String _mime_type;
    private final byte[] _content;
}
