/*
 * Enables a server monitor configuration on a separate thread and reports the outcome back on the
 * UI thread through the request's callbacks. A success is posted asynchronously. A license
 * violation is handed to the UI synchronously, and the worker waits for that callback before it
 * returns. Any other error becomes a message, with the host name derived where possible, and is
 * posted asynchronously.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.servers.MonitorLicenseViolationException;
import com.dalvinia.servers.ServerMonitorConfiguration;

import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

class BackgroundConfigurationEnabler implements Runnable
{
    final Control _control;
    final BackgroundMonitorEnableRequest _request;
    private final Display _display;
    
    BackgroundConfigurationEnabler(Control control, BackgroundMonitorEnableRequest request)
    {
        _control = control;
        // The display is captured once so the worker thread can post callbacks without going back
        // through the control.
        _display = control.getDisplay();
        _request = request;
    }

    private void enableConfiguration(final ServerMonitorConfiguration c) throws Exception
    {
        final AtomicBoolean finished = new AtomicBoolean(false);
        do {
            try
            {
                c.enable();
                _display.asyncExec(new Runnable()
                    {
                        public void run()
                        {
                            _request.monitorEnabled();
                        }
                    });
                return;
            }
            catch (final MonitorLicenseViolationException license_exception)
            {
                // syncExec blocks until the UI callback has run and set the flag, so the loop ends
                // after a single failure report.
                _display.syncExec(new Runnable()
                    {
                        public void run()
                        {
                            _request.monitorEnableFailed(
                                license_exception.getLocalizedMessage(),
                                license_exception);
                            finished.set(true);
                        }
                    });
                if (finished.get())
                {
                    return;
                }
            }
        } while (true);
    }

    public void run()
    {
        ServerMonitorConfiguration configuration = null;
        try
        {
            configuration = _request.getConfiguration();
            enableConfiguration(configuration);
        }
        catch (final UnknownHostException x)
        {
            // The host comes from the configuration when one was obtained; otherwise it is cut
            // from the exception message before the first colon, so "db01:8080" gives "db01", and
            // an empty string is used when there is no message.
            String host;
            if (configuration != null)
            {
                host = configuration.getHost();
            }
            else
            {
                host = x.getMessage();
                if (host != null)
                {
                    int port_index = host.indexOf(':');
                    // Requiring an index above zero leaves a message that starts with a colon
                    // unchanged.
                    if (port_index > 0)
                    {
                        host = host.substring(0, port_index).trim();
                    }
                }
                else
                {
                    host = "";
                }
            }
            fireFailure(TextFactory.getText("BackgroundConfiguration.enable_error", host), x);
        }
        catch (final Exception x)
        {
            Debug.log.out("Error enabling server monitor", x);
            final String hostname;
            if (configuration != null)
            {
                hostname = configuration.getHost();
            }
            else
            {
                hostname = null;
            }
            final String localizedMessage = x.getLocalizedMessage();
            final String message;
            // The exception's own localized text is preferred; the generic message, whose host may
            // be null, is used only when there is none.
            if (localizedMessage != null)
            {
                message = localizedMessage;
            }
            else
            {
                message = TextFactory.getText("BackgroundConfiguration.enable_error", hostname);
            }
            fireFailure(message, x);
        }
    }

    private void fireFailure(final String error_text, final Exception x)
    {
        _display.asyncExec(new Runnable()
            {
                public void run()
                {
                    _request.monitorEnableFailed(error_text, x);
                }
            });
    }
    
    public static void backgroundEnableConfiguration(Control control, BackgroundMonitorEnableRequest request)
    {
        // Each call starts a new thread in the core plugin's thread group and returns at once.
        new Thread(CoreThreadUtils.getWpiCoreThreadGroup(), new BackgroundConfigurationEnabler(control, request)).start();
    }
}
