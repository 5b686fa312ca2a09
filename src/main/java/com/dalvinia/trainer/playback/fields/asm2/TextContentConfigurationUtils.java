/*
 * Helpers that test a response's Content-Type header against a regex. Compiled patterns are cached
 * by pattern text for all callers, and doesContentTypeMatch_ also remembers each result per
 * response and pattern.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

public final class TextContentConfigurationUtils
   {
   /**
    * Regex intended for content-type patterns that match image types.
    */
   public static final String LIKELY_NON_TEXT_CONTENT_TYPES = "image/.*";
   
   public static boolean doesContentTypeMatch_(String pattern, AssignmentSource source)
      {
      // Keyed weakly by response, so a response's cached results are dropped once the response is
      // no longer referenced elsewhere.
      Map<String, Boolean> result_table = CONTENT_TYPE_VALIDITY_TABLE.get(source.getResponse());
      
      if(result_table == null) {
         result_table = new HashMap<String, Boolean>();
         
         CONTENT_TYPE_VALIDITY_TABLE.put(source.getResponse(), result_table);
         }
      
      Boolean result = result_table.get(pattern);
      
      if(result != null) {
         return result;
         }
      
      result = new Boolean(doesContentTypeMatch(pattern, source));
      
      
      result_table.put(pattern, result);
      
      return result;
      }
   
   public static boolean doesContentTypeMatch(String pattern, AssignmentSource source)
      {
      Pattern p = PATTERN_TABLE.get(pattern);
      
      if(p == null) {
         p = Pattern.compile(pattern);
         PATTERN_TABLE.put(pattern, p);
         }
      
      String content_type = source.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
      
      // A response without a Content-Type header never matches, whatever the pattern.
      if(content_type == null) {
         return false;
         }
      
      // The whole header value must match, so any parameters such as a charset have to be allowed
      // for by the pattern.
      return p.matcher(content_type).matches();
      }

   private static final Map<HttpResponse, Map<String, Boolean>> CONTENT_TYPE_VALIDITY_TABLE = Collections.synchronizedMap(new WeakHashMap<HttpResponse, Map<String, Boolean>>());
   private static final Map<String, Pattern> PATTERN_TABLE = Collections.synchronizedMap(new HashMap<String, Pattern>());
   }
