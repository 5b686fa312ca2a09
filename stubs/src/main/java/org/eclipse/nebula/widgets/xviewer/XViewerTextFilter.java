/*
 * Stand-in for Nebula XViewer (not served by any registry), written for this project from its
 * callers; real SWT/JFace widgets do the work.
 */
package org.eclipse.nebula.widgets.xviewer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;

/**
 * Shows the rows that match the customization's filters: each filtered shown column must contain
 * a match of its pattern, and one shown column a match of the text filter. A row whose children
 * match stays, so the matches keep their place in the tree.
 */
public class XViewerTextFilter extends ViewerFilter {

   protected final XViewer xViewer;
   protected Pattern textPattern;
   protected final Map<String, Pattern> colIdToPattern = new HashMap<String, Pattern>();
   protected Matcher matcher;

   public XViewerTextFilter(XViewer xViewer) {
      this.xViewer = xViewer;
   }

   /**
    * Reads the patterns from the viewer's current customization; text that is not a valid regular
    * expression is matched literally. Matching ignores case.
    */
   public void update() {
      CustomizeData data = xViewer.getCustomizeMgr().getCurrentCustData();
      String text = data.getFilterText();
      textPattern = text.length() == 0 ? null : compile(text);
      colIdToPattern.clear();
      for (String colId : data.getColumnFilterData().getColIds()) {
         String colText = data.getColumnFilterData().getFilterText(colId);
         if (colText != null && colText.length() > 0) {
            colIdToPattern.put(colId, compile(colText));
         }
      }
   }

   private static Pattern compile(String text) {
      try {
         return Pattern.compile(text, Pattern.CASE_INSENSITIVE);
      } catch (PatternSyntaxException ex) {
         return Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
      }
   }

   @Override
   public boolean select(Viewer viewer, Object parentElement, Object element) {
      if (textPattern == null && colIdToPattern.isEmpty()) {
         return true;
      }
      if (viewer instanceof XViewer && ((XViewer) viewer).getContentProvider() instanceof ITreeContentProvider) {
         ITreeContentProvider provider = (ITreeContentProvider) ((XViewer) viewer).getContentProvider();
         for (Object child : provider.getChildren(element)) {
            if (select(viewer, element, child)) {
               return true;
            }
         }
      }
      boolean textFound = textPattern == null;
      for (XViewerColumn col : xViewer.getCustomizeMgr().getCurrentVisibleTableColumns()) {
         String txt = xViewer.getColumnText(element, xViewer.getCustomizeMgr().getColumnNumFromXViewerColumn(col));
         Pattern colPattern = colIdToPattern.get(col.getId());
         if (colPattern != null && !colPattern.matcher(txt).find()) {
            return false;
         }
         if (!textFound && textPattern.matcher(txt).find()) {
            textFound = true;
         }
      }
      return textFound;
   }
}
