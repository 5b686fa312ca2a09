/*
 * Produces numbered text values by passing its start, end, increment, fill flag, prefix and suffix
 * to SequenceGenerator. The bounds are longs. readObject moves values from the older int fields
 * into them when a serialized object still carries those fields.
 */
package com.dalvinia.util.generators;

import com.aldelix.util.SequenceGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SequentialDataGenerator extends DataGenerator
{
  public SequentialDataGenerator(boolean fill,long start,long end,long increment,String prefix,String suffix)
  {
    _fill=fill;
    _l_start=start;
    _l_end=end;
    _l_increment=increment;
    _prefix = prefix;
    _suffix = suffix;
  }
  public List generate(int num_rows,AtomicBoolean emergency_break){
    return new SequenceGenerator().generate(_l_start,_l_end,_l_increment,_fill,
					    _prefix,_suffix,emergency_break);
  }
  
  /**
   * After the default read, the three int fields keep -1 unless the stream supplied them. When all
   * three differ from -1, their values are copied into the long fields, and the ints are reset to
   * -1 so a later read does not convert them again.
   */
  private void readObject(ObjectInputStream instream)
    throws ClassNotFoundException, IOException
  {
    instream.defaultReadObject();

    if(_start != -1 && _end != -1 && _increment != -1){
      // we must convert ints to longs
      _l_start = _start;
      _l_end = _end;
      _l_increment = _increment;
      _start = -1;
      _end = -1;
      _increment = -1;
    }
  }
  
  public boolean _fill;
  public long _l_start=-1;
  public long _l_end=-1;
  public long _l_increment=-1;
  public String _prefix;
  public String _suffix;
  @Deprecated
  private int _start=-1;
  @Deprecated
  private int _end=-1;
  @Deprecated
  private int _increment=-1;
  
  private static final long serialVersionUID =6889561638266475925L;
}
