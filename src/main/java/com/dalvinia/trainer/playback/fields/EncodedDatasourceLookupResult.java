/*
 * Wraps another lookup result for a field that carries an invertible encoding. getValue always
 * takes the wrapped result's value with its encoding hidden, and can then also remove this field's
 * own encoding. It does that by unwrapping a source that already applies the same transform, or
 * else by wrapping it in the inverse transform. getChild asks the field for the child at a range
 * and walks the wrapped result to the same place, so each encoded level gets its own wrapper.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

/**
 * A {@link DatasourceLookupResult} for an {@link EncodedBinaryFieldData}.
 * <BR>
 * {@link #getValue(boolean)} can remove the field's encoding from the value supplied
 * by the wrapped result.
 */
class EncodedDatasourceLookupResult
extends DatasourceLookupResult
{
 private final DatasourceLookupResult   _sub_result;
 private final EncodedBinaryFieldData   _field;


 EncodedDatasourceLookupResult(DatasourceLookupResult result, EncodedBinaryFieldData field)
 {
  _sub_result  = result;
  _field       = field;
 }


 public DataSource getValue(boolean hideencoding)
 {
  DataSource source = _sub_result.getValue(true);
  if (hideencoding)
   if (source != null)
    source = removeEncoding(source, this.getEncoding());
  return source;
 }

 private static DataSource removeEncoding(DataSource source, InvertableTransform encoding)
 {
  if (source instanceof TransformedDataSource<?>)
  {
   TransformedDataSource<?> tds = (TransformedDataSource<?>) source;
   // Unwrapping here avoids stacking an encoding on top of its own inverse.
   if (encoding.equals(tds.getTransformation()))
    return tds.getTransformedSource();
  }

  return new TransformedDataSource<>(DataSourceInitializer.createAutomaticContext(),
                                     source,
                                     encoding.invert());
 }


 private InvertableTransform getEncoding()
 { return _field.getEncoding(); }


 public DatasourceLookupResult getChild(int offset, int length)
 {
  try
  {
   ParsedBinaryFieldData child = _field.createChild(offset, length);
   // A child that spans the whole field is the field itself, so this result already answers the
   // lookup.
   if (child == _field)
    return this;

   // This wrapper can only describe encoded children, so any other kind of child is reported as
   // overlapped.
   if (!(child instanceof EncodedBinaryFieldData))
    return DatasourceLookupResult.OVERLAPPED_RESULT;

   EncodedBinaryFieldData encoded_child = (EncodedBinaryFieldData) child;
   DatasourceLookupResult childresult = _sub_result.getChild(child.getSourceOffset(), child.getSourceLength());
   if (childresult == DatasourceLookupResult.OVERLAPPED_RESULT)
   {
    // The sub result can't cover the child, so build a result from this field's decoded value and divide that instead.
    DataSource source = this.getValue(true);
    // The new result is built over the whole field value, so the caller's original offset and
    // length still apply to it.
    return createResult(new BaseBinaryValueFieldData(_field.getValue()), source).getChild(offset, length);
   }

   return new EncodedDatasourceLookupResult(childresult, encoded_child);
  }
  catch (ParsingException pe)
  {
   // A parsing failure is logged and then treated like a range that cannot be covered, rather than
   // thrown.
   Debug.log.out("EncodedDatasourceLookupResult.getChild - unable to resolve child by location", pe);
   return OVERLAPPED_RESULT;
  }
 }


 public boolean equals(Object obj)
 {
  if (obj == this)
   return true;

  if (!(obj instanceof EncodedDatasourceLookupResult))
   return false;

  EncodedDatasourceLookupResult that = (EncodedDatasourceLookupResult) obj;

  if (!this._sub_result.equals(that._sub_result))
   return false;

  if (!this._field.equals(that._field))
   return false;
  
  return true;
 }


 public int hashCode()
 {
  int hash = _sub_result.hashCode();
  hash += Integer.rotateLeft(_field.hashCode(), 4);
  // The class name hash is mixed in so results of other types built from equal parts hash
  // differently.
  hash ^= this.getClass().getName().hashCode();
  return hash;
 }
}
