package com.dalvinia.util.generators;

import com.aldelix.util.SequenceGenerator;

import java.util.List;

/**
 * Sequential Data generator
 */
public class SequentialDataGenerator
  extends DataGenerator
  {
  /** Serialization version ID */
  static final long serialVersionUID = 6889561638266475925L;

  /** Fill setting */
  public boolean _fill;

  /** Start number */
  public int _start;

  /** End number */
  public int _end;

  /** Increment */
  public int _increment;

  /** Prefix String */
  public String   _prefix;

  /** Suffix String */
  public String   _suffix;

  /**
   * Constructor
   *
   * @param fill
   * @param start
   * @param end
   * @param increment
   * @param prefix
   * @param suffix
   */
  public SequentialDataGenerator(
    boolean fill,
    int     start,
    int     end,
    int     increment,
    String  prefix,
    String  suffix
    )
    {
    _fill      = fill;
    _start     = start;
    _end       = end;
    _increment = increment;
    _prefix    = prefix;
    _suffix    = suffix;
    }

  /**
   * Generate
   *
   * @param replication
   *
   * @return
   */
  public List generate(
    int replication
    )
    {
    // A new SequenceGenerator is made on each call. Prefix and suffix are passed as stored, so
    // unlike in RandomDataGenerator an empty string is not turned into null.
    return(new SequenceGenerator().generate(
      _start,
      _end,
      _increment,
      _fill,
      _prefix,
      _suffix
      ));
    } //end generate()

  }    // End SequentialDataGenerator
