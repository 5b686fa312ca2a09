/*
 * Runs named JavaScript functions from a stored script text through Rhino. Each instance lazily
 * builds its own scope on top of one sealed standard-objects scope shared by every instance,
 * evaluates its script text into that scope once, and caches function lookups by name. Each public
 * entry point enters a context through VuContextFactory and exits it in a finally block. The scope
 * and the function cache are transient, so a deserialized instance rebuilds them on first use.
 */
package com.dalvinia.javascript;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class Script implements Serializable
{
  private String _script_text;
  private String _name;

  protected Script()
  {}

  public Script(String name, String script_text)
  {
    _name = name;
    _script_text = script_text;
  }

  public String getName()
  {
    return _name;
  }

  public String getScriptText()
  {
    return _script_text;
  }

  /**
   * Gets the scope, which runs the script text on the first call, then looks up the function. It
   * calls the function with the scope as both scope and this. A wrapped Java object is unwrapped,
   * so callers get the plain Java value. An unknown name throws IllegalArgumentException.
   */
  protected Object callFunction(String name, Object[] args)
  {
    Context context = VuContextFactory.enterVuContext();
    try {
      Scriptable scope = getScope(context);
      Function function = getFunction(name, context);
      Object res = function.call(context, scope, scope, args);
      if (res instanceof NativeJavaObject)
        return ((NativeJavaObject) res).unwrap();
      else return res;
    } finally {
      VuContextFactory.exitVuContext();
    }
  }

  /**
   * As a side effect, a successful check runs the script text and caches the function. Only these
   * two exceptions become false; any other failure from evaluating the script propagates.
   */
  public boolean hasFunction(String name)
  {
    Context context = VuContextFactory.enterVuContext();
    try {
      getFunction(name, context);
      return true;
    } catch (JavaScriptException x) {
      return false;
    } catch (IllegalArgumentException x) {
      return false;
    } finally {
      VuContextFactory.exitVuContext();
    }
  }
  
  protected synchronized Function getFunction(String name, Context context)
  {
    // Deserialization does not run field initializers, so the transient map is null afterwards and
    // is recreated here.
    if (_functions == null) _functions = new HashMap<String, Function>();
    Function function = _functions.get(name);
    if (function == null) {
      Scriptable scope = getScope(context);
      // The script text was already evaluated once when the instance scope was built.
      Object member = scope.get(name, scope);
      if (member instanceof Function) {
        function = (Function) member;
        _functions.put(name, function);
      } else {
        throw new IllegalArgumentException(
          TextFactory.getText("script_support.function_not_found", name));
      }
    }
    return function;
  }

  /**
   * Synchronized so that concurrent first calls evaluate the script text only once per instance.
   * If evaluation throws, _scope stays null and the next call tries again.
   */
  private synchronized Scriptable getScope(Context context)
    throws JavaScriptException
  {
    if (_scope == null) {
      ScriptableObject shared_scope = getSharedScope(context);
      Scriptable userscope = context.newObject(shared_scope);
      userscope.setPrototype(shared_scope);
      // With a null parent the object acts as a top-level scope, so the script's global
      // definitions land in it instead of in the sealed shared scope.
      userscope.setParentScope(null);
      context.evaluateString(userscope, _script_text, _name, 1, null);
      _scope = userscope;
    }
    return _scope;
  }

  /**
   * Static and synchronized, so all instances share one scope that is built only once.
   */
  private static synchronized ScriptableObject getSharedScope(Context context)
  {
    if (SHARED_SCOPE == null) {
      SHARED_SCOPE = context.initStandardObjects(null, true);
      // Referencing these lazily loaded globals forces them to load before sealing, because a
      // sealed object cannot be changed afterwards.
      context.evaluateString(SHARED_SCOPE,
        "RegExp; getClass; java; Packages; JavaAdapter;", "lazyLoad", 0, null);
      SHARED_SCOPE.sealObject();
    }
    return SHARED_SCOPE;
  }
  
  /**
   * Evaluates, and so runs, the text in a throwaway scope. Returns the error message, or null if
   * evaluation succeeds; other exception types propagate.
   */
  public static String getCompileError(String script_text)
  {
    Context context = VuContextFactory.enterVuContext();
    try {
      ScriptableObject shared_scope = getSharedScope(context);
      Scriptable userscope = context.newObject(shared_scope);
      userscope.setPrototype(shared_scope);
      userscope.setParentScope(null);
      context.evaluateString(userscope, script_text, "script line ", 1, null);
    } catch (EcmaError x) {
      return x.getErrorMessage();
    } catch (EvaluatorException e) {
      return e.getMessage();
    } catch (JavaScriptException x) {
      return x.getMessage();
    } finally {
      VuContextFactory.exitVuContext();
    }
    return null;
  }

  private transient Scriptable _scope = null;
  private transient HashMap<String, Function> _functions =
    new HashMap<String, Function>();
  private static ScriptableObject SHARED_SCOPE = null;
  static final long serialVersionUID = -2868140291792456532L;
}
