package com.dalvinia.javascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

@SuppressWarnings({"JavaDoc"})
public class JavaScriptConversions
{

    /**
     * Converts JavaScript values into their "natural" Java counterpart.
     * <ul>
     * <li>Java  wrappers are unwrapped and only the wrapped value is returned.
     * <li>undefined, NOT_FOUND, null and unsupported types are returned as
     * null.
     * </ul>
     * JavaScript arrays are returned as Lists, JavaScript objects with named
     * properties are returned as Maps, fundamental JavaScript types are
     * returned as objects of the corresponding Java types.
     * 
     * @param js_object
     *            JavaScript object value
     * @return Java object, as a native Java type or as Java collection
     */
    public static Object convertToJava(Object js_object)
    {
        Object value;
        // The undefined value and NOT_FOUND are singletons, so they are compared by identity.
        if (((js_object == null) ||
             (js_object == Context.getUndefinedValue()) ||
             (js_object == Scriptable.NOT_FOUND)))
        {
            value = null;
        }
        else if ((js_object instanceof Double) || (js_object instanceof Float))
        {
            // return integral values as integers
            Number number = (Number)js_object;
            // Integral values within int range become Integer: 3.0 gives 3, 2.5 stays a Double, and -0.0 gives 0.
            value = (isInteger(number) &&
                     (number.doubleValue() >= Integer.MIN_VALUE) &&
                     (number.doubleValue() <= Integer.MAX_VALUE)) ? number.intValue() : number;
        }
        else if (js_object instanceof Scriptable)
        {
            Scriptable scriptable = (Scriptable)js_object;
            // Wrappers are checked first, so Java objects exposed to the script are unwrapped and
            // not treated as property bags.
            if (js_object instanceof Wrapper)
            {
                Object wrapped = ((Wrapper)js_object).unwrap();
                value = convertToJava(wrapped);
            }
            else if (isArray(scriptable))
            {
                Object length_obj = scriptable.get("length", scriptable);
                // An array without a numeric length becomes null, not an empty list.
                if ((length_obj == null) || (!(length_obj instanceof Number)))
                {
                    value = null;
                }
                else
                {
                    int size = ((Number)length_obj).intValue();
                    List<Object> list = new ArrayList<Object>(size);            
                    for (int x = 0; x < size; x++)
                    {
                        // A hole in the array yields NOT_FOUND, which converts to null, so list
                        // positions match the array indexes.
                        Object element = scriptable.get(x, scriptable);
                        element = convertToJava(element);
                        list.add(element);
                    }
                    value = list;
                }
            }
            else
            {
                HashMap<String, Object> map = new HashMap<String, Object>();
                Object[] ids = scriptable.getIds();
                for (Object id : ids)
                {
                    Object prop_value;
                    String id_string = id.toString();
                    // Indexed properties can only be read with the int overload of get. Their keys
                    // are still stored as strings, so 0 is stored as "0".
                    if ((id instanceof Number) && isInteger((Number)id))
                    {
                        prop_value = scriptable.get(((Number)id).intValue(), scriptable);
                    }
                    else
                    {
                        prop_value = scriptable.get(id_string, scriptable);
                    }
                    prop_value = convertToJava(prop_value);
                    map.put(id_string, prop_value);
                }
                value = map;
            }
        }
        else if ((!(js_object instanceof Number)) &&
                 (!(js_object instanceof String)) &&
                 (!(js_object instanceof Boolean)) &&
                 (!(js_object instanceof Map)) &&
                 (!(js_object instanceof List)))
        {
            value = null;
        }
        else
        {
            value = js_object;
        }
        return value;
    }

    private static boolean isInteger(Number n)
    {
        if ((n instanceof Integer) ||
            (n instanceof Long) ||
            (n instanceof Byte))
        {
            return true;
        }
        else if ((n instanceof Double) || (n instanceof Float))
        {
            double value = n.doubleValue();
            // The integral test works for both signs: -2.0 counts as an integer, -2.5 does not.
            return ((value >= 0) && (value == Math.floor(value))) ||
                   ((value < 0) && (value == Math.ceil(value)));
        }
        else
        {
            return false;
        }
    }
    
    // The whole prototype chain is walked, so an object whose prototype is an Array counts as an
    // array.
    private static boolean isArray(Scriptable scriptable)
    {
        Scriptable proto = scriptable;
        while (proto != null)
        {
            if (proto.getClassName().equals("Array"))
            {
                return true;
            }
            proto = proto.getPrototype();
        }
        return false;
    }

}
