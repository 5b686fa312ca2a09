package com.dalvinia.realbrowsers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Page-break trigger handler for onCommitted events.
 *
 * This handler's sole job is to signal the Recorder to start a new page when
 * a qualifying navigation is seen.  It does NOT store navigation data.
 *
 * Transition types that trigger a new page (main frame only):
 *
 *   "link", "typed", "auto_bookmark", "auto_toplevel", "form_submit",
 *   "generated", "keyword", "keyword_generated", "reload", "start_page"
 *
 * Sub-frame navigations ("auto_subframe", "manual_subframe", or any frameId != 0)
 * and any other transition type never trigger a new page.
 *
 * Additionally, if the transition qualifier array contains "server_redirect", the
 * navigation never triggers a new page, whatever the base transition type.  If it
 * contains "client_redirect" (and no "server_redirect"), a main-frame navigation
 * always triggers a new page.
 */
public class NavigationPageBreakHandler implements RealBrowserMessageHandler
{
   /** Transition types that indicate a top-level navigation suitable for breaking a page. */
   private static final Set<String> BREAK_TRANSITION_TYPES;

   /**
    * A HashSet lookup; a null base type is never contained and so never breaks a page.
    */
   static
   {
      BREAK_TRANSITION_TYPES = new HashSet<String>();
      BREAK_TRANSITION_TYPES.add("link"); 
      BREAK_TRANSITION_TYPES.add("typed");
      BREAK_TRANSITION_TYPES.add("auto_bookmark"); 
      BREAK_TRANSITION_TYPES.add("auto_toplevel"); 
      BREAK_TRANSITION_TYPES.add("form_submit");
      BREAK_TRANSITION_TYPES.add("generated");
      BREAK_TRANSITION_TYPES.add("keyword"); 
      BREAK_TRANSITION_TYPES.add("keyword_generated"); 
      BREAK_TRANSITION_TYPES.add("reload");
      BREAK_TRANSITION_TYPES.add("start_page");
   }

   /** Qualifier that indicates the navigation was triggered by a server redirect. */
   private static final String QUALIFIER_SERVER_REDIRECT = "server_redirect";

   /** Qualifier that indicates the navigation was triggered by a client-side redirect. */
   private static final String QUALIFIER_CLIENT_REDIRECT = "client_redirect";

   /**
    * Determine whether a navigation event represents a top-level
    * page load and should therefore cause the Recorder to start a new page.
    *
    * Rules (in priority order):
    *   1. frameId != 0 → always false  (sub-frame, never a new page)
    *   2. transitionType == "auto_subframe" || "manual_subframe" → false
    *   3. server_redirect in qualifiers → false
    *   4. client_redirect in qualifiers → true
    *   5. baseType is in BREAK_TRANSITION_TYPES → true
    *   6. otherwise → false
    */
   public static boolean shouldForceNewPage(String baseType,
					    Iterable<String> qualifiers,
					    int frameId)
   {
      // Rule 1: sub-frames are never page-worthy
      if (frameId != 0)
	 return false;

      // Rule 2: sub-frame transition types
      if ("auto_subframe".equals(baseType) || "manual_subframe".equals(baseType))
	 return false;

      // Collect qualifier flags; a server redirect anywhere in the list wins.
      boolean hasClientRedirect = false;
      // A null qualifier list counts as no qualifiers.
      if (qualifiers != null)
      {
	 for (String q : qualifiers)
	 {
	    if (QUALIFIER_SERVER_REDIRECT.equals(q))
	       return false;   // Rule 3: server redirect always suppressed
	    if (QUALIFIER_CLIENT_REDIRECT.equals(q))
	       hasClientRedirect = true;
	 }
      }

      // Rule 4: client redirect present → new page regardless of base type.
      if (hasClientRedirect)
	 return true;

      // Rule 5/6: fall through to base transition type determination
      return BREAK_TRANSITION_TYPES.contains(baseType);
   }

   /**
    * Always returns null, whether it breaks a page, ignores the event or fails to parse it.
    */
   @Override
   public RBIMessageResponse processEvent(String path, String data)
   {
      if (data == null || data.isEmpty())
	 return null;

      try
      {
	 ObjectMapper mapper = new ObjectMapper();
	 JsonNode rootNode = mapper.readTree(data);

	 String type = rootNode.path("type").asText("");
	 // Only onCommitted events are considered; all others are dropped silently.
	 if (!"onCommitted".equals(type))
	    return null;

	 Recorder recorder = getRecorder();
	 // While not recording, nothing beyond the type is read.
	 if (!recorder.getRecording())
	    return null;

	 // A missing frameId reads as 0 and is treated as the main frame.
	 int frameId = rootNode.path("frameId").asInt(0);

	 String transitionType = rootNode.path("transitionType").asText("");
	 List<String> qualifiers = new ArrayList<String>();
	 JsonNode qualifiersNode = rootNode.path("transitionQualifiers");
	 // A missing or non-array qualifier field leaves the list empty.
	 if (qualifiersNode.isArray())
	 {
	    for (JsonNode qualifier : qualifiersNode)
	       qualifiers.add(qualifier.asText());
	 }
	 // The URL is used only in the debug log.
	 String url = rootNode.path("url").asText("");

	 boolean forceBreak = shouldForceNewPage(transitionType, qualifiers, frameId);

	 if (_debug_nav)
	    Debug.log.out("NavigationPageBreakHandler: " + (forceBreak ? "FORCE NEW PAGE" : "ignore") +
			  " transitionType=" + transitionType +
			  " qualifiers=" + qualifiers +
			  " frameId=" + frameId +
			  " url=" + url);

	 if (forceBreak)
	    recorder.forceNewPage();
      }
      catch (Exception e)
      {
	 // Exceptions are logged and swallowed, so none reaches the caller.
	 Debug.log.out("NavigationPageBreakHandler.processEvent() - exception parsing event: ", e);
      }

      return null;
   }

   /**
    * Protected so a subclass can supply a different Recorder.
    */
   protected Recorder getRecorder()
   {
      return Recorder.getInstance();
   }

   /**
    * The value is fixed when the class loads.
    */
   private static final boolean _debug_nav = DebugProperties.getDebugState("NavigationPageBreakHandler.debug");
}
