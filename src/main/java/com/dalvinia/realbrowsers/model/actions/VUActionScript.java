package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.javascript.VUScript;
import com.dalvinia.javascript.wrappers.JswActionContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

public class VUActionScript extends VUScript implements Serializable
{
  /**
   * Constructor.
   * 
   * @param name The name of the script.
   * @param js The script text.
   */
  public VUActionScript(String name, String js)
  {
    super(name, js);
  }
  
  /**
   * Execute the action.
   * 
   * This JavaScript function is invoked: <code>
   * function execute(context)
   * {
   *   // do stuff here
   * }
   * </code>
   * 
   * @param context The test case execution context.
   * @return The result of the invocation, as a string unless it is null or undefined.
   */
  public Object execute(SteppedTestcaseExecutionContext context)
  {
    // Call the execute function with the arguments.
    Object[] params = { new JswActionContext(context) };
    // A null or Undefined result is passed back unchanged; any other value is converted to its
    // string form.
    Object result = callFunction("execute", params);
    
    if(result == null || result instanceof Undefined)
    {
      return result;
    }
    
    return result.toString();
  }
  
  public String[] getDatasetsRequired()
  {
    Object result;
    try
    {
      result = callFunction("getDatasetsRequired", new Object[0]);
    }
    catch(IllegalArgumentException e)
    {
      // The function wasn't defined: that's OK!
      return new String[0];
    }
    catch(EvaluatorException e)
    {
      // Invalid script in this function is logged and treated as requiring no datasets, so
      // playback is not stopped.
      Debug.log.out("bad javascript in getDatasetsRequired() - ", e);
      return new String[0];
    }
    
    if(result == null)
    {
      return new String[0];
    }
    
    // A single string is accepted as a one-element list.
    if(result instanceof String)
    {
      return new String[] { (String)result };
    }
    
    if(result instanceof NativeArray)
    {
      NativeArray arr = (NativeArray)result;
      // The array is sized from the JavaScript length and filled by index. In a sparse array the
      // missing indexes stay null, and any element that is not a string is rejected.
      String[] array = new String[(int)arr.getLength()];
      for(Object o : arr.getIds())
      {
        int index = (Integer)o;
        Object element = arr.get(index, null);
        if(!(element instanceof String))
        {
          throw new IllegalArgumentException(
              "The " + "getDatasetsRequired()" + " function in the script returned an array with an unexpected type"
                  + ": " + (element == null ? "null" : element.getClass().getSimpleName()));
        }
        array[index] = (String)element;
      }
      return array;
    }
    
    // Any other return type, such as a number or an object, is rejected.
    throw new IllegalArgumentException("The " + "getDatasetsRequired()" + " function in the script returned an"
        + " unexpected type: " + result.getClass().getSimpleName());
  }
  
  private static final long serialVersionUID = -3059239995308118310L;
}
