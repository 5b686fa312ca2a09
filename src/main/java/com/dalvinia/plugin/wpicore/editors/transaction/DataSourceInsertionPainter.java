/*
 * Draws an insertion annotation as a small caret under the insertion offset. Two lines rise from 4
 * pixels left and right of the offset near the line's bottom and meet above the offset. When JFace
 * passes no GC, the area is redrawn instead so the mark is erased.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationPainter;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class DataSourceInsertionPainter
  implements AnnotationPainter.IDrawingStrategy
{
  public void draw(Annotation annotation_, GC gc_, StyledText text_, int offset_, int length_, Color color_)
  {
    Point start = text_.getLocationAtOffset(offset_);
    int line_height = text_.getLineHeight(offset_);
    // A null GC means the mark is being cleared, so a 9-pixel strip centred on the offset is
    // redrawn instead.
    if (gc_ == null) {
      text_.redraw(start.x - 4, start.y, 9, line_height, true);
    } else {
      FontMetrics fm = gc_.getFontMetrics();
      int descent = fm.getDescent();
      // The bottom gap is at most 1 pixel and the top gap at most 2. For example, with line height
      // 16 and descent 3, both lines start at y+15 and meet at y+16-(3+2) = y+11.
      int bottom_gap = Math.min(1, descent);
      int top_gap = fm.getAscent();
      top_gap = Math.min(2, top_gap);
      gc_.setForeground(color_);
      gc_.drawLine(start.x - 4, start.y + line_height - bottom_gap, start.x, start.y + line_height - (descent + top_gap));

      gc_.drawLine(start.x + 4, start.y + line_height - bottom_gap, start.x, start.y + line_height - (descent + top_gap));
    }
  }

  private static final int LINE_WIDTH = 4;
  public static final String INSERTION_DRAWING_STRATEGY_ID = "TextInsertion";
}
