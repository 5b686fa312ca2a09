/*
 * Wraps a named script whose functions are called by name. execute runs the script's execute
 * function against the current execution context. getDatasetsRequired asks the script for the
 * names of the datasets it needs.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.dalvinia.javascript.VUScript;
import com.dalvinia.javascript.wrappers.JswActionContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.io.Serializable;

import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;

public class VUActionScript extends VUScript implements Serializable {
	private static final long serialVersionUID = -3059239995308118310L;

	public VUActionScript(String name, String source_code) {
		super(name, source_code);
	}
	
	public Object execute(SteppedTestcaseExecutionContext execution_context) {
		Object[] params = new Object[1];
		// The script's execute function receives exactly one argument, a JswActionContext wrapping
		// the execution context.
		params[0] = new JswActionContext(execution_context);
		
		// now execute the function
		Object value = callFunction("execute", params);

		// Any defined result becomes its toString text, while null and Undefined are returned
		// unchanged, so callers get null, Undefined or a String.
		if (value != null && !(value instanceof Undefined)) {
			value = value.toString();
		}
		
		return value;
	}

	
	public String [] getDatasetsRequired() {
		Object result = null;
		try {
			result = callFunction("getDatasetsRequired", new Object[0]);
		} catch (IllegalArgumentException e) {
			// treated as no datasets required
			return new String[0];
		} catch (EvaluatorException e) {
			Debug.log.out("bad javascript in getDatasetsRequired() - ", e);
			return new String[0];
		}
		// A null result gives no names and a String gives a one-element array. A NativeArray is
		// copied element by element, so ["a","b"] gives {"a","b"}. Any other type raises
		// IllegalArgumentException.
		if (result == null) {
			return new String [0];
		} else if (result instanceof String) {
			return new String[] { (String) result }; 
		} else if (result instanceof NativeArray) {
			NativeArray arr = (NativeArray) result;
			// Sized by the array length. Slots whose index is not among getIds stay null, and a
			// non-String element aborts with IllegalArgumentException.
			String[] array = new String[(int) arr.getLength()];
			for (Object o : arr.getIds()) {
				int index = (Integer) o;
				Object key = arr.get(index, null); 
				if (key instanceof String) {
					array[index] = (String) key;
				} else {
					throw new IllegalArgumentException("The getDatasetsRequired() function in the script returned an array with an unexpected type: " + (key == null ? "null" : key.getClass().getSimpleName()));
				}
			}
			return array;
		} else {
			throw new IllegalArgumentException("The getDatasetsRequired() function in the script returned an unexpected type: " + result.getClass().getSimpleName());
		}
	}
	

}
