package com.dalvinia.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import com.aldelix.util.Debug;

/**
 * The answer to a request made to the {@link ReportManager}: named content of a MIME type.
 */
public abstract class ReportDispatchResult
{
    public abstract String getName();

    public abstract String getMimeType();

    public String getContentType()
    {
        return getMimeType();
    }

    public abstract void writeContent(OutputStream out) throws Exception;

    /**
     * Returns the content as a stream; it is written by a task on the given service while the
     * caller reads.
     */
    public InputStream getInputStream(ExecutorService service) throws IOException
    {
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        final PipedInputStream in = new PipedInputStream(8192)
        {
            public int read() throws IOException
            {
                return checked(super.read());
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                return checked(super.read(b, off, len));
            }

            private int checked(int n) throws IOException
            {
                if (n < 0 && failure.get() != null)
                {
                    throw new IOException("unable to write " + getName(), failure.get());
                }
                return n;
            }
        };
        final PipedOutputStream out = new PipedOutputStream(in);
        service.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    writeContent(out);
                }
                catch (Exception e)
                {
                    Debug.log.out("ReportDispatchResult.getInputStream() - unable to write " + getName(), e);
                    failure.set(e);
                }
                finally
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        Debug.log.out("ReportDispatchResult.getInputStream() - close failed", e);
                    }
                }
            }
        });
        return in;
    }
}
