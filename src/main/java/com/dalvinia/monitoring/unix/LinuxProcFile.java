package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Properties;

/**
 * The Linux specific instance of the {@link LinuxStatChannelSource} that uses a file as a source of its content.
 *
 */
public class LinuxProcFile extends LinuxStatChannelSource<FileChannel>
{
    public LinuxProcFile(IoDecoderCache cache, Properties props) {
        super(cache, props);
        if (_file == null)
            throw new IllegalArgumentException("File parameter must be specified");
        // Channel reuse is the default. Only ForceNewChannel=true turns it off.
        _reuse_channel = ! Boolean.parseBoolean(props.getProperty(FORCE_NEW_CHANNEL_KEY));
    }

    protected LinuxProcFile(LinuxProcFile copy) {
        super(copy);
        _reuse_channel = copy._reuse_channel;
    }

    /** {@inheritDoc} */
    @Override
    public LinuxProcFile cloneState() {
        return new LinuxProcFile(this);
    }

    private void processReusableChannel() throws IOException {
        try {
            int rd;
            // Positional reads from 0 re-read the file from the start on a channel kept open. The
            // loop stops at end of file, when read returns -1.
            for (long position = 0; (rd = _channel.read(_transfer_buffer, position)) >= 0; position += rd )
                decodeTransferBuffer();
            finishDecode();
        } catch (IOException ie) {
            // The exception is passed to closeChannel rather than propagating directly from this
            // method.
            closeChannel(ie);
        }
    }

    /** Returns true if the file does not exist.  If pruning fails while reusing the channel, it is retried
     * once with a new channel for each read.
     * {@inheritDoc} */
    @Override
    public boolean pruneMissingCounters() throws PerformanceMonitorException {
        if (! _file.exists())
            return true;
        try {
            return super.pruneMissingCounters();
        } catch (PerformanceMonitorException pme) {
            if (! _reuse_channel)
                throw pme;
            // After a failure with reuse, this source switches to a new channel for each read from
            // then on, then retries once. A second failure propagates.
            _reuse_channel = false;
            return super.pruneMissingCounters();
        }
    }

    @Override
    protected void loadDataIntoContent(boolean test) throws IOException {
        // Opens a new channel when there is none or the last one was closed.
        if (_channel == null || ! _channel.isOpen())
            _channel = new FileInputStream(_file).getChannel();
        if (_reuse_channel)
            processReusableChannel();
        else
            processAndCloseChannel();
    }

    private boolean _reuse_channel;

    public static final String FORCE_NEW_CHANNEL_KEY = "ForceNewChannel";
}
