/*
 * Models a parsed field whose bytes are split into named child fields, each placed by offset and
 * length inside this field's value. The constructor keeps the map as a read-only view and then
 * runs the shared range check, so a child lying outside the parent's remaining bytes fails
 * construction. A component may map to null: getComponents keeps such entries, while getChildren
 * drops them.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class BaseParsedComponentFieldData<F extends ParsedBinaryFieldData>
extends BaseParsedFieldData
implements ParsedComponentFieldData<F>
{
 private final Map<String, F>       _components;
 private final SanitizingTransform  _whole_field_encoder;



 public BaseParsedComponentFieldData(ByteBuffer value, int offset, Map<String, F> children, SanitizingTransform whole_field)
 {
  super(value, offset);
  _components = Collections.unmodifiableMap(children);
  _whole_field_encoder = whole_field;

  validateChildren(this);
 }


 /** {@inheritDoc} */
 public Collection<F> getChildren()
 {
  Collection<F> values = _components.values();
  // Nulls are removed from a copy, leaving the stored view untouched; when there are none, the
  // live read-only values view is returned.
  if (values.contains(null))
  {
   values = new ArrayList<F>(values);
   values.removeAll(Collections.singleton(null));
  }

  return values;
 }


 /** {@inheritDoc} */ 
 public Map<String, F> getComponents()
 { return _components; }


 public boolean isContentEqual(FieldData field)
 {
  if (!super.isContentEqual(field))
   return false;

  // The cast cannot fail, because the super check already required the same concrete class.
  BaseParsedComponentFieldData<?> that = (BaseParsedComponentFieldData<?>) field;

  if (_components == that._components)
   return true;
  if (!_components.keySet().equals(that._components.keySet()))
   return false;

  for (Map.Entry<String, F> me : _components.entrySet())
  {
   ParsedBinaryFieldData other = that._components.get(me.getKey());
   F comp = me.getValue();
   if ((comp == null) ^ (other == null))
    return false;
   // A child shared by both maps counts as equal without comparing its bytes.
   if (comp != other)
    if (!comp.isContentEqual(other))
     return false;
  }

  return true;
 }

 /** {@inheritDoc} */
 public SanitizingTransform getWholeFieldEncoding()
 { return _whole_field_encoder; }
}
