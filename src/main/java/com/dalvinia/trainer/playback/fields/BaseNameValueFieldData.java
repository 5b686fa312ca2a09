package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A name/value pair of parsed children. The name is required and the value may be null. Each
 * child's offset and length must lie within value's remaining bytes.
 */
public class BaseNameValueFieldData<F extends ParsedBinaryFieldData>
extends BaseParsedFieldData
implements BinaryNameValueFieldData<F>
{
 private final F                    _name;
 private final F                    _value;
 private final SanitizingTransform  _whole_field_encoding;


 protected BaseNameValueFieldData(ByteBuffer value, int offset, F name_fld, F value_fld, SanitizingTransform whole_encoder)
 {
  super(value, offset);
  
  // Throws here if the name field reaches outside this field's bytes.
  Coordinates1D.validateRangeContainsRange(0, value.remaining(),
                                           name_fld.getSourceOffset(), name_fld.getSourceLength());

  _name = name_fld;

  if (value_fld != null)
  {
   Coordinates1D.validateRangeContainsRange(0, value.remaining(),
                                            value_fld.getSourceOffset(), value_fld.getSourceLength());
  }
  _value = value_fld;

  addType(FieldType.NameValuePair);
  _whole_field_encoding = whole_encoder;
 }


 /** {@inheritDoc} */
 public F getNameField()
 { return _name; }


 /** {@inheritDoc} */
 public F getValueField()
 { return _value; }


 /**
  * The list contains null in the value slot when there is no value field.
  */
 public Collection<F> getChildren()
 { return Arrays.asList(_name, _value); }


 /**
  * {@inheritDoc}
  * <P>
  * The default implementation returns a new HashMap populated with
  * the name field under "Name" and the value field under "Value".
  */
 public Map<String, F> getComponents()
 {
  // Capacity 3 holds two entries under the default load factor without rehashing.
  Map<String, F> components = new HashMap<String, F>(3);
  components.put("Name", _name);
  components.put("Value", _value);
  return components;
 }


 public boolean isContentEqual(FieldData field)
 {
  if (!super.isContentEqual(field))
   return false;

  BaseNameValueFieldData<?> that = (BaseNameValueFieldData<?>) field;
  if (!_name.isContentEqual(that._name))
   return false;
  // Two missing values are equal; one missing value is not.
  if ((_value == null) || (that._value == null))
   return _value == that._value;
  if (_value.isContentEqual(that._value))
   return true;

  return false;
 }


 /** {@inheritDoc} */
 public SanitizingTransform getWholeFieldEncoding()
 { return _whole_field_encoding; }


 /**
  * @return The concatenated result for a call to {@link ParsedBinaryFieldData#toString} on
  *    {@link #_name}, a string "=" and a call to {@link ParsedBinaryFieldData#toString} on
  *    {@link #_value}.
  */
 public String toString()
 {
  // A missing value prints as "null", for example "id=null".
  return _name + "=" + _value;
 }
}
