/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer.util.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the tagged text of the customization XML.
 */
public final class XmlUtil {

   private XmlUtil() {
   }

   /**
    * @return the text between the first &lt;tag&gt; and the &lt;/tag&gt; after it, or null when
    *         the xml has no such element
    */
   public static String getTagData(String xml, String tag) {
      List<String> all = getTagDataList(xml, tag);
      return all.isEmpty() ? null : all.get(0);
   }

   /**
    * @return the text of every &lt;tag&gt; element, in order
    */
   public static List<String> getTagDataList(String xml, String tag) {
      List<String> found = new ArrayList<String>();
      if (xml == null) {
         return found;
      }
      String open = "<" + tag + ">";
      String close = "</" + tag + ">";
      int from = 0;
      while (true) {
         int start = xml.indexOf(open, from);
         if (start < 0) {
            break;
         }
         int end = xml.indexOf(close, start + open.length());
         if (end < 0) {
            break;
         }
         found.add(xml.substring(start + open.length(), end));
         from = end + close.length();
      }
      return found;
   }

   /**
    * @return the element &lt;tag&gt;text&lt;/tag&gt; with the text escaped
    */
   public static String element(String tag, String text) {
      return "<" + tag + ">" + escape(text) + "</" + tag + ">";
   }

   public static String escape(String text) {
      if (text == null) {
         return "";
      }
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

   public static String unescape(String text) {
      if (text == null) {
         return null;
      }
      return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
   }
}
