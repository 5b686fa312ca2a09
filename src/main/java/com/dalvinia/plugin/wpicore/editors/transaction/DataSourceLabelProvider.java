/*
 * Labels data sources in a tree viewer. The text comes from the parent LabeledDataSource when the
 * path has one and it gives a label for the child, otherwise from toString. The icon depends on
 * whether the element is a compound source with children, any other source, or not a source at
 * all.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.LabeledDataSource;

import org.eclipse.jface.viewers.ITreePathLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.swt.graphics.Image;

class DataSourceLabelProvider extends LabelProvider
  implements ITreePathLabelProvider
{
  public void updateLabel(ViewerLabel label_, TreePath p_)
  {
    Object segment = p_.getLastSegment();
    label_.setImage(getImage(segment));
    String text = null;
    int n = p_.getSegmentCount();
    // A path with at least two segments has a parent, and only a LabeledDataSource parent can name
    // the child. A null label from it falls back to the child's own text.
    if ((n >= 2) && ((segment instanceof DataSource))) {
      Object parent = p_.getSegment(n - 2);
      if ((parent instanceof LabeledDataSource))
        text = ((LabeledDataSource)parent).getLabelForChild((DataSource)segment);
    }
    if (text == null)
      text = segment.toString();
    label_.setText(text);
  }

  public Image getImage(Object element_)
  {
    String name;
    // A compound source with references shows as an open folder, while an empty compound source or
    // any other source shows the page icon. Elements that are not data sources get LabelProvider's
    // default image.
    if ((element_ instanceof CompoundDataSource)) {
      if (((CompoundDataSource)element_).getReferences().isEmpty())
        name = "html.gif";
      else
        name = "folder_open.gif";
    } else {
      if (!(element_ instanceof DataSource)) return super.getImage(element_);
      name = "html.gif";
    }
    return WPImageCache.getInstance().getImage(name);
  }
}
