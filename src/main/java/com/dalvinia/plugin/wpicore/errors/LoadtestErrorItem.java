/*
 * Wraps one error together with its load-test result to provide the text and flags for an error
 * row. Data specific to playback errors, such as the URL, the transaction title, and whether a
 * response page or request headers exist, is resolved against the result; other errors get empty
 * strings or false. The URL is worked out on first use and cached. A debug flag adds a stack trace
 * and an engine name to the long description.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpResponse;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoadtestErrorItem
{
   private final com.aldelix.util.Error _error;

   /**
    * Lazy cache for getUrl; null means it has not been worked out yet.
    */
   private String _url = null;

   private final LoadtestResult _results;

   public LoadtestErrorItem(com.aldelix.util.Error error, LoadtestResult results)
   {
      _error = error;
      _results = results;
   }

   public String getTime()
   {
      // Formats the error time with DateUtil's elapsed-time formatter.
      return DateUtil.toElapsedTimeString(_error.getTime(), 1);
   }

   public String getDescription()
   {
      return _error.getDescription();
   }

   /**
    * Without the debug flag this returns the error's long description unchanged. With it, the
    * description is followed by the exception's stack trace if there is one, and for a playback
    * error by "Engine: " and an engine name.
    */
   public String getLongDescription()
   {
      String long_desc = _error.getLongDescription();
      Throwable th = _error.getException();

      if (_debug_stack_trace_tooltip)
      {
         StringWriter writer = new StringWriter(1536);
         writer.write(long_desc);
         PrintWriter stack_writer = new PrintWriter(writer);
         if (th != null)
         {
            stack_writer.println();
            th.printStackTrace(stack_writer);
         }
         stack_writer.println();
         if (_error instanceof PlaybackError)
         {
            stack_writer.print("Engine: ");
            String engine = null;
            for (EngineMetricSetDefinition engine_def : _results.getDefinition().getEngineDefinition().getEngineList())
               if (engine == null && engine_def.findDefinition(((PlaybackError) _error).getMetricSetId()) != null) engine = engine_def.getName();
            // When no engine matches, PrintWriter prints the text "null".
            stack_writer.print(engine);
            stack_writer.flush();
         }
         long_desc = writer.toString();
      }
      return long_desc;
   }

   public String getUrl()
   {
      // Non-playback errors cache "" and so are resolved only once; a playback URL that comes back
      // null is looked up again on the next call.
      if (_url == null)
      {
         if (_error instanceof PlaybackError)
         {
            _url = ((PlaybackError) _error).getURL(_results);
         }
         else
         {
            _url = "";
         }
      }
      return _url;
   }

   /**
    * True only for a playback error whose transaction exists in the results and whose response has
    * a body.
    */
   public boolean containsPage()
   {
      if (isValidUrl())
      {
         HttpResponse resp = ((PlaybackError) _error).getResponse();
         return resp != null && resp.getBody() != null;
      }
      return false;
   }

   /**
    * A URL counts as valid when the results contain a transaction for the playback error's metric
    * set id.
    */
   public boolean isValidUrl()
   {
      if (_error instanceof PlaybackError)
      {
         return _results.findTransaction(((PlaybackError) _error).getMetricSetId()) != null;
      }
      return false;
   }

   /**
    * Headers are available when the playback error holds a request; the response is not checked.
    */
   public boolean containsHeaders()
   {
      if (_error instanceof PlaybackError)
      {
         return ((PlaybackError) _error).getRequest() != null;
      }
      return false;
   }

   @Override
   public String toString()
   {
      return "LoadtestErrorItem: " + getDescription() + " " + getUrl();
   }

   public com.aldelix.util.Error getError()
   {
      return _error;
   }

   public String getTxnTitle()
   {
      if (_error instanceof PlaybackError)
      {
         return ((PlaybackError) _error).getTxnTitle(_results);
      }
      return "";
   }

   /**
    * Read once, when the class loads; only getLongDescription uses it.
    */
   public static boolean _debug_stack_trace_tooltip = DebugProperties.getDebugState("LoadtestErrorItem.stackTraceToolTip");
}
