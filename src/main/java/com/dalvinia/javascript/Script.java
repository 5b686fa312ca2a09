package com.dalvinia.javascript;

import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The scope and function cache are transient. After deserialization they are rebuilt lazily on
 * first use.
 */
public abstract class Script
    implements Serializable
{

    /**
     * Subclass constructor for use when deserializing objects.
     */
    protected Script() { }

    /**
     * Construct with the text and name for the script. This name is used for
     * error/exception messages and stack traces.
     *
     * @param name the name of the script for error reporting
     * @param script_text the javascript
     */
    @SuppressWarnings({"ConstantConditions"})
    public Script(String name, String script_text)
    {
        _name = name;
        _script_text = script_text;
    }

    public String getName() { return _name; }

    public String getScriptText() { return _script_text; }

    protected Object callFunction(String name, Object[] params)
    {
        // Every enter is paired with an exit in the finally block, even when the call throws.
        Context cx = VuContextFactory.enterVuContext();
        try
        {
            Scriptable scope = getScope(cx);
            Function function = getFunction(name, cx);

            Object result = function.call(cx, scope, scope, params);

            // Only NativeJavaObject results are unwrapped. Script objects and primitives are
            // returned as they are.
            if (result instanceof NativeJavaObject)
            {
                return ((NativeJavaObject)result).unwrap();
            }

            return result;
        }
        finally
        {
            VuContextFactory.exitVuContext();
        }
    }

    /**
     * Determine if the specific function is present in the script.
     *
     * @param name the name of the function
     * @return <code>true</code> if the function is present in the script, or
     * <code>false</code> if no such function is present
     */
    public boolean hasFunction(String name)
    {
        Context cx = VuContextFactory.enterVuContext();
        try
        {
            // A missing function shows up as IllegalArgumentException. EcmaError and
            // EvaluatorException are not caught and propagate.
            getFunction(name, cx);
        }
        catch (JavaScriptException e) // if evaluating the script throws
        {
            return false;
        }
        catch (IllegalArgumentException e) // if the function does not exist
        {
            return false;
        }
        finally
        {
            VuContextFactory.exitVuContext();
        }
        return true;
    }

    /**
     * This is synchronized because the cache and scope are shared by all callers of this instance.
     */
    protected synchronized Function getFunction(String name, Context cx)
    {
        // Transient fields are null after deserialization, so the cache is recreated here.
        if (_functions == null) { _functions = new HashMap<String, Function>(); }
        Function function = _functions.get(name);
        if (function == null)
        {
            Scriptable scope = getScope(cx);
            // The script text was already evaluated once when the scope was built. A name that is
            // not a function is never cached.
            Object member = scope.get(name, scope);
            if (!(member instanceof Function))
            {
                throw new IllegalArgumentException(TextFactory.getText("script_support.function_not_found", new Object[]{name}));
            }
            function = (Function)member;
            _functions.put(name, function);
        }
        return function;
    }

    private synchronized Scriptable getScope(Context cx)
        throws JavaScriptException
    {
        if (_scope == null)
        {
            Scriptable shared_scope = getSharedScope(cx);
            // Each script gets its own top-level scope whose prototype is the sealed shared scope.
            // Its top-level definitions stay private to it, while the standard objects are shared.
            Scriptable scope = cx.newObject(shared_scope);
            scope.setPrototype(shared_scope);
            scope.setParentScope(null);

            // Top-level statements run once per instance, when the scope is first created.
            cx.evaluateString(scope, _script_text, _name, 1, null);
            _scope = scope;
        }
        return _scope;
    }

    /**
     * One shared scope serves all scripts in this class loader.
     */
    private static synchronized ScriptableObject getSharedScope(Context cx)
    {
        if (SHARED_SCOPE == null)
        {
            SHARED_SCOPE = new ImporterTopLevel(cx);
            // Naming these objects forces ImporterTopLevel to load them before sealing, since a
            // sealed scope cannot take later additions. The Selenium packages are imported so
            // scripts can name WebDriver classes without qualification.
            cx.evaluateString(SHARED_SCOPE,
                    "RegExp; getClass; java; Packages; JavaAdapter; importPackage(org.openqa.selenium); importPackage(org.openqa.selenium.interactions);",
                    "preLoad", 0, null);
            SHARED_SCOPE.sealObject();
        }
        return SHARED_SCOPE;
    }


    /**
     * The text is actually executed in a throwaway scope, so runtime errors are reported too. Null
     * means no error.
     */
    @SuppressWarnings({"EmptyCatchBlock"})
    public static String getCompileError(String script_text)
    {
        Context cx = VuContextFactory.enterVuContext();
        try
        {
            Scriptable shared_scope = getSharedScope(cx);
            Scriptable scope = cx.newObject(shared_scope);
            scope.setPrototype(shared_scope);
            scope.setParentScope(null);
            cx.evaluateString(scope, script_text, "script line ", 1, null);
        }
        catch (EcmaError err)
        {
            return err.getErrorMessage();
        }
        catch (EvaluatorException ex)
        {
            return ex.getMessage();
        }
        catch (JavaScriptException ex)
        {
            return ex.getMessage();
        }
        finally
        {
            VuContextFactory.exitVuContext();
        }
        return null;
    }


    @SuppressWarnings({"FieldCanBeLocal"})
    private String _name;
    @SuppressWarnings({"FieldCanBeLocal"})
    private String _script_text;
    private transient Scriptable _scope = null;
    private transient HashMap<String, Function> _functions = new HashMap<String, Function>();

    private static ScriptableObject SHARED_SCOPE = null;

    private static final long serialVersionUID = -2868140291792456532L;
}
