/*
 * Builds dynamic proxies for an interface. Each call is logged as the declaring type's simple
 * name, the method name and the comma-joined arguments, and then returns null.
 */
package com.aldelix.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DebugEventLogger implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
    {
        Class<?> declarator = method.getDeclaringClass();
        if(declarator == Object.class)
        {
            // equals, hashCode and toString run on the handler itself, not on the proxy, and are
            // not logged.
            return method.invoke(this, args);
        }
        StringBuilder message = new StringBuilder(100);
        message.append(declarator.getSimpleName());
        message.append('.');
        message.append(method.getName());
        message.append('(');
        if (args != null && args.length >= 1) {
            message.append(args[0]);
            for (int index = 1; index < args.length; ++index) {
                message.append(',');
                message.append(args[index]);
            }
        }
        message.append(')');
        Debug.log.out(message.toString());
        // Null suits methods that return void or an object. An interface method with a primitive
        // return type makes the proxy throw NullPointerException.
        return null;
    }

    public static <T> T createLogger(Class<T> type) {
        // The type must be an interface, as Proxy requires.
        return((T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new DebugEventLogger()));
    }

}
