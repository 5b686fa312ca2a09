package com.dalvinia.util.generators;

import java.io.Serializable;
import java.util.List;

/**
 * Data generator
 */
public abstract class DataGenerator
  implements Serializable
  {
  /**
   * Generate
   *
   * @param replication number of values to generate
   *
   * @return the generated values
   */
  public abstract List generate(
    int    replication
    ); 

  }    // End DataGenerator
