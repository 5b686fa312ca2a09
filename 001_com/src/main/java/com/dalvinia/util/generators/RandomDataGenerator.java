package com.dalvinia.util.generators;

import com.aldelix.util.RandomGenerator;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RandomDataGenerator extends DataGenerator
{
  public RandomDataGenerator(boolean alpha,int width,int max_width,String prefix,String suffix)
  {
    _alpha=alpha;
    _width=width;
    _max_width=max_width;
    _prefix=prefix;
    _suffix=suffix;
  }
  
  /**
   * Generate a list of random numeric or alphabetic values, up to the
   * given number of rows.
   */
  public List generate(int num_rows,AtomicBoolean emergency_break){
    // A new generator is made on each call, so no state carries over between calls.
    RandomGenerator rg =new RandomGenerator();
    if(_alpha==true)
      rg.setMode(0);
    else
      rg.setMode(1);
    
    String prefix = _prefix;
    // Empty affixes are passed as null, so the generator sees only one form meaning "none".
    if(prefix == null || prefix.length() < 1)
      prefix = null;
    String suffix = _suffix;
    if(suffix == null || suffix.length() < 1)
      suffix = null;
    
    return rg.generate(_width,_max_width,num_rows,prefix,suffix,emergency_break);
  }
  
  /**
     True for alphabetic values, false for numeric values.
  */
  public boolean _alpha;
  
  /**
   * Width of each item.
   */
  public int _width;
  
  /**
   * The maximum width of the field.
   */
  public int _max_width;
  
  public String _prefix;
  public String _suffix;
  
  static final long serialVersionUID = 8570911117535959458L;
}
