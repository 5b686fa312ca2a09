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
 * Wrapper around the Rhino scripting engine. 
 *
 */
abstract public class Script implements Serializable {
		
	private String _name;
	private String _script_text;
	
	protected Script() {}
	
	public Script(String name, String script_text) {
		_name = name;
		_script_text = script_text;
	}
	
	public String getName() {
		return _name;
	}
	
	public String getScriptText() {
		return _script_text;
	}
	
	/**
	 * Call a JavaScript function defined by the script text.
	 * The function must exist in this script object.
	 * The script runs in a scope kept for this script object.
	 * 
	 * @param name Name of the script function.
	 * @param params Parameters for the function being called.  They will be 
	 *               implicitly converted to objects accessible in the script.
	 * @return The object returned from the JavaScript function, unwrapped if it
	 *         is a wrapped Java object.
	 */	
	protected Object callFunction(String name, Object[] params){
		// Enter and exit are paired in finally, so the thread's context is released even when the
		// script throws.
		Context context = VuContextFactory.enterVuContext();
		try {			
			Scriptable scope = getScope(context);
			Function function = getFunction(name, context);
			// The per-script scope serves as both the scope and "this" for the call.
			Object result = function.call(context, scope, scope, params);

			Object widened_result = result;
			
			// Wrapped Java objects are returned unwrapped. Strings, numbers and script objects are
			// returned as they are.
			if (result instanceof NativeJavaObject) {
				widened_result = ((NativeJavaObject) result).unwrap();
			}
			return widened_result;
		}
		finally {
			VuContextFactory.exitVuContext();			
		}
	}
	
	
	/**
	 * Only a script exception or an unknown name returns false. Other script errors propagate.
	 */
	public boolean hasFunction(String name) {
		Context context = VuContextFactory.enterVuContext();
		try {
			getFunction(name, context);
			return true;
		} catch (JavaScriptException ex) {
			return false;
		} catch (IllegalArgumentException ex) {
			return false;
		}
		finally {
			VuContextFactory.exitVuContext();			
		}
	}
	
	protected synchronized Function getFunction(String name, Context context) {
    	// After deserialization the transient map is null, because field initializers do not run
    	// then.
    	if (_functions == null) {
    		_functions = new HashMap<String, Function>();
    	}
		Function function = _functions.get(name);
		// look the function up and cache it if not cached yet
		if (function == null) {
			Scriptable scope = getScope(context);
			// The script text was already evaluated once when the cached scope was built.
			Object member = scope.get(name, scope);
			if (!(member instanceof Function)) {
				throw new IllegalArgumentException(TextFactory.getText("script_support.function_not_found", new Object[] {name}));
			}
			function = (Function) member;
			_functions.put(name, function);
		}
		return function;
	}
	
	private synchronized Scriptable getScope(Context context) throws JavaScriptException {
    	if (_scope == null) {
    		ScriptableObject shared_scope = getSharedScope(context);
    		
    	    // Create the scope that includes the shared objects. The name helps debugging.			
    		Scriptable scope = context.newObject(shared_scope);
    	    // Using the shared scope as prototype, with no parent, makes this a top-level scope.
    	    // Script globals land here, not in the sealed shared scope.
    	    scope.setPrototype(shared_scope);
    	    scope.setParentScope(null);
    	    context.evaluateString(scope, _script_text, _name, 1, null);
    	    _scope = scope;    		

    	}
    	return _scope;
    }	

	private static synchronized ScriptableObject getSharedScope(Context context) {
		if (SHARED_SCOPE == null) {			
			// A single shared scope serves every Script instance in the process.
			SHARED_SCOPE = new ImporterTopLevel(context);			
			
			// Load the global objects and imports up front, then seal the shared scope
			// so scripts cannot modify the shared global objects.
			context.evaluateString
			(
			    SHARED_SCOPE, 
			    "RegExp; getClass; java; Packages; JavaAdapter; importPackage(org.openqa.selenium); importPackage(org.openqa.selenium.interactions);",
			    "preLoad", 
			    0, 
			    null
			);								
						
			// After sealing, any attempt to add or change properties in the shared scope throws.
			SHARED_SCOPE.sealObject();
		}
		return SHARED_SCOPE;
	}
	
	/**
	 * Look for compile error, it will be 
	 * at most one.  This is to help the UI but catch mistakes as they are working
	 * @param script_text the script to check
	 * @return the error message, or null if the script evaluated without error
	 */
	static public String getCompileError(String script_text) {
		// The script is really evaluated in a throwaway scope, so its top-level statements
		// execute. Exceptions thrown by the script itself are reported like other errors.
		Context context = VuContextFactory.enterVuContext();
		try {				
			Scriptable shared_scope = getSharedScope(context);
			Scriptable scope = context.newObject(shared_scope);
			scope.setPrototype(shared_scope);
			scope.setParentScope(null);
			context.evaluateString(scope, script_text, "script line ", 1, null);
		} catch (EcmaError err) {
			return err.getErrorMessage();
		} 
		catch (EvaluatorException ex) {
			return ex.getMessage();
		}
		catch (JavaScriptException ex) {
			return ex.getMessage();
		}
		finally {
			VuContextFactory.exitVuContext();
		}
		return null;
	}
	
	private transient Scriptable _scope = null;
	private transient HashMap<String,Function> _functions = new HashMap<String,Function>();
	
	private static ScriptableObject SHARED_SCOPE = null;
	private static final long serialVersionUID = -2868140291792456532L;
}
