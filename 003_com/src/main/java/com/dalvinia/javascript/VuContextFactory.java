package com.dalvinia.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * VuContextFactory
 * Rhino context factory whose generated contexts do not count observer
 * instructions and generate no debug information.
 */
public class VuContextFactory extends ContextFactory
{
 /**
  * Enter virtual user context, joining the context of the current thread if there is one.
  * @return virtual user context.
  */
  public static Context enterVuContext()
  {
    // Reuse the thread's existing context so nested calls share it; each call must be paired with
    // exitVuContext.
    Context cx = Context.getCurrentContext();
    if (cx == null) {
      cx = INSTANCE.enterContext();
    } else {
      cx = INSTANCE.enterContext(cx);
    }
    return cx;
  }
  
  /**
   * exit virtual user scripting context
   */
  public static void exitVuContext()
  {
    // Releases the context only when the outermost enter on this thread is exited.
    Context.exit();
  }    
    
  @Override
  protected Context makeContext()
  {
    Context context = super.makeContext();
    context.setGenerateObserverCount(false);
    context.setGeneratingDebug(false);
    // The highest optimization level; debug info and observer counting are already disabled above.
    context.setOptimizationLevel(9);
    return context;
  }
  
  public static VuContextFactory INSTANCE = new VuContextFactory();
}
