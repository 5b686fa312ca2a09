package com.dalvinia.util.generators;

import com.aldelix.util.RandomGenerator;

import java.util.List;

/**
 * Random Data generator
 */
public class RandomDataGenerator
  extends DataGenerator
  {
  /** Serialization version ID */
  static final long serialVersionUID = 8570911117535959458L;

  /** Alpha mode */
  public boolean _alpha;

  /** Minimum width */
  public int _width;

  /** Maximum width */
  public int _max_width;

  /** Prefix String */
  public String   _prefix;

  /** Suffix String */
  public String   _suffix;

  /**
   * Constructor
   *
   * @param alpha
   * @param width
   * @param max_width
   * @param prefix
   * @param suffix
   */
  public RandomDataGenerator(
    boolean  alpha,
    int      width,
    int      max_width,
    String   prefix,
    String   suffix
    )
    {
    _alpha     = alpha;
    _width     = width;
    _max_width = max_width;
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
    // A new generator is made on each call, so no state carries over between calls.
    RandomGenerator generator = new RandomGenerator();
    if (_alpha)
      {
      generator.setMode(0);
      }
    else
      {
      generator.setMode(1);
      }

    String prefix = _prefix;
    // An empty prefix is passed as null, so an empty string and null are handled alike.
    if ((prefix != null) && (prefix.length() < 1))
      {
      prefix = null;
      }

    String suffix = _suffix;
    // The suffix follows the same rule.
    if ((suffix != null) && (suffix.length() < 1))
      {
      suffix = null;
      }

    return(generator.generate(
      _width,
      _max_width,
      replication,
      prefix,
      suffix
      ));
    } //end generate()

  }    // End RandomDataGenerator
