/*
 * Pairs one replacement from a RegionReplacerDataSource with a JFace Position and Annotation so it
 * can be marked in a text viewer. The offset, length and end reported through Region all read from
 * that Position.
 */
package com.dalvinia.plugin.wpicore.editors.transaction;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;
import com.dalvinia.util.Region;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;

class AnnotationAssignment
  implements Region
{
  public AnnotationAssignment(RegionReplacerDataSource.Replacement replacement_, int offset_, int length_)
  {
    _binary_region = replacement_;
    _position = new Position(offset_, length_);
    String type;
    // A zero length marks a point where data is inserted, so it gets the insertion annotation
    // type. Any other length covers existing text and gets the region type.
    if (length_ == 0) {
      type = "com.dalvinia.plugin.wpicore.datasource.insertion";
    } else {
      type = "com.dalvinia.plugin.wpicore.datasource.region";
    }
    // The annotation is created persistent, and its text is the data source's toString.
    _annotation = new Annotation(type, true, getSource().toString());
  }

  public Annotation getAnnotation()
  {
    return _annotation; }

  public DataSource getSource() {
    return _binary_region.getDataSource();
  }

  public Position getPosition() {
    return _position;
  }

  public RegionReplacerDataSource.Replacement getReplacementRegion() {
    return _binary_region;
  }

  public int getOffset()
  {
    return _position.offset;
  }

  public int getLength()
  {
    return _position.length;
  }

  /**
   * The end is exclusive: offset 10 with length 5 gives 15.
   */
  public int getEnd()
  {
    return getOffset() + getLength();
  }

  private final RegionReplacerDataSource.Replacement _binary_region;

  private final Annotation _annotation;

  private final Position _position;
}
