package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

public abstract class
BaseFilter extends BaseActor
    implements HttpFilter, Serializable
{
//
// PROTECTED INSTANCE FIELDS.
//

protected String _tag = null;
/**
 * 0 until a prerequisite is set.
 */
protected int _prerequisite_transaction_id = 0;

//
// PUBLIC STATIC FIELDS.
//

public static boolean _debug_show_mapping =
    DebugProperties.getDebugState("BaseFilter.show_mapping");
public static boolean _debug_show_filtration =
    DebugProperties.getDebugState("BaseFilter.show_filtration");

static final long serialVersionUID = -5208168390129517983L;

@Override
public void
setTag(
    String tag
    )
{
    _tag = tag;
}

@Override
public String
getTag(
    )
{
    return _tag;
}

@Override
public boolean
isTagged(
    String tag
    )
{
  // A null argument throws; an untagged filter matches no tag.
  if(tag.equals(_tag))
    return true;
  else
    return false;
}

@Override
public String
toString(
    )
{
  return this.getClass().getName();
}

public String
getSuperString(
    )
{
    // Empty when untagged, otherwise ", tag=<tag>", ready to append to a subclass's string.
    String tag_string = "";
    if (_tag != null)
    {
        tag_string = ", tag="+_tag;
    }
    return tag_string;
}

@Override
public Object
clone(
    ) throws CloneNotSupportedException
{
    return super.clone();
}

public String
getVariableName(
    )
{
    return null;
}

@Override
public boolean isUsing(DataSet set)
{
    ParamID paramID = getParamID();
    // Filters without a parameter ID never use a dataset.
    return paramID != null && paramID.usesDataSet(set);
}

/**
 * Returns the parameter ID identifying a parameter of interest which this filter acts upon, or null if this doesn't
 * make sense for this filter.
 *
 * @return ParamID instance or null
 */
public ParamID getParamID()
{
    return null;
}

/**
 * Validates a message segment.
 * @param segment
 */
public static void
validateMessageSegment(
    int segment
    )
{
  // Only segments 0, 1 and 2 are accepted.
  if(2 >= segment && segment >= 0)
  {
    return;
  }
  else
  {
    throw new IllegalArgumentException("Invalid message segment: " + segment);
  }
}

/**
 * Returns the transaction which must be played back before this one.
 *
 * @return  The required transaction ID.
 */
public int
getPrerequisiteTransactionID(
    )
{
    return _prerequisite_transaction_id;
}

/**
 * Associates the transaction which must be played back before this one.
 *
 * @param id  The required transaction ID.
 */
public void
setPrerequisiteTransactionID(
    int id
    )
{
    _prerequisite_transaction_id = id;
}

/**
 * Produces an instance of {@link URLEncoder} for replacing the subclass' value into a result.  This is used by
 * {@link #convertToDataSource(byte[], int, int)}.
 *
 * @return  The encoder to use, or null if none should be used.
 */
protected URLEncoder
getResultUrlEncoding(
    )
{
  return null;
}

@Override
public Set<DataSource>
getDependencies(
    )
{
  // A data field suggested for this filter becomes its only dependency.
  VUStateDataSource dataSource = BaseVUDataSource.suggestDataFieldFor(this);
  if(dataSource != null)
  {
    return Collections.singleton((DataSource)dataSource);
  }
  else
  {
    return super.getDependencies();
  }
}

@Override
public DataSource
convertToDataSource(
    byte[] body,
    int offset,
    int length
    )
{
  DataSource primarySource = BaseVUDataSource.suggestDataFieldFor(this);
  if(primarySource == null)
  {
    // Subclasses for which no field can be suggested must override this method.
    throw new UnsupportedOperationException("unable to determine DataSource for subclass " + this.getClass().getSimpleName());
  }
  URLEncoder outputEncoder = getResultUrlEncoding();
  if(outputEncoder != null)
  {
    // adapt to the encoder which may require the source encoder to do something different
    InvertableTransform encodingTransform;
    try
    {
      // The encoder is adapted to the original bytes in body[offset, offset+length), so the
      // substituted value is encoded the same way as the text it replaces.
      encodingTransform = outputEncoder.adaptToOutput(ByteBuffer.wrap(body, offset, length));
    }
    catch(TransformationException ex)
    {
      // If adapting fails, the plain encoder is used and the data is logged; conversion still goes
      // on.
      encodingTransform = outputEncoder;
      Debug.log.out("BaseFilter.convertToDataSource() - data to encode: " + new String(body, offset, length));
      Debug.log.out("BaseFilter.convertToDataSource()", ex);
    }
    primarySource = new TransformedDataSource(DataSourceInitializer.createCopyContext(primarySource), primarySource, encodingTransform);
  }
  return primarySource;
}

@Override
public Actor replaceReferences(DataSourceReplacementContext context)
{
  // The filter is returned unchanged; no references are replaced.
  Debug.log.out("Warning: Tried to perform \"replaceReferences\" on a Filter, but this method is not implemented because filters are deprecated.");
  return this;
}
}
