/*
 * Prints an object graph through reflection. Each object gets a header line with its toString,
 * class and identity hash, followed by its fields indented one level deeper, or by its elements if
 * it is an array. A per-dump visited set stops objects from being expanded twice. A thread-local
 * flag turns any nested dumpState call on the same thread into a no-op.
 */
package com.aldelix.util;

import java.io.PrintWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * This class is for debugging only; a crude way to dump the state of an
 * object graph.
 */
public class DebugGraph
{
	private DebugGraph( PrintWriter writer, int ignore_modifiers)
	{
		_writer = writer;
		_ignore_modifiers = ignore_modifiers;
	}

	public static void dumpState( Object obj, PrintWriter writer)
	{
		dumpState( obj, writer, 0);
	}

	/**
	 * ignore_modifiers is a java.lang.reflect.Modifier bit mask; passing Modifier.STATIC, for
	 * example, skips static fields.
	 */
	public static void dumpState( Object obj, PrintWriter writer,
		int ignore_modifiers)
	{
		// Stops reentry, for example when a toString called during the dump itself calls
		// dumpState.
		if ( _dumping_state.get() == Boolean.TRUE)
		{
			return;
		}
		_dumping_state.set( Boolean.TRUE);
		try
		{
			new DebugGraph( writer, ignore_modifiers).displayState( obj, 0);
		}
		catch ( Throwable thr)
		{
			Debug.log.out( "Error writing state for object " + obj, thr);
		}
		// The catch takes every Throwable, so this reset is always reached.
		_dumping_state.set( Boolean.FALSE);
	}

	private void displayState( Object obj, int tab) throws IllegalAccessException
	{
		Class c = null;
		if ( obj != null)
		{
			c = obj.getClass();
		}
		// For null, toString throws and is caught, so the line reads "Object: [ - 0x0]".
		if ( c == null || !c.isArray())
		{
			try
			{
				_writer.print( obj.toString());
			}
			catch ( Throwable thr)
			{
				_writer.print( "Object");
			}
			_writer.print( ": [");
		}
		if ( c != null)
		{
			_writer.print( c.toString());
		}
		_writer.print( " - 0x");
		_writer.print( Integer.toHexString( System.identityHashCode( obj)));
		_writer.println( "]");
		
		// The HashSet compares objects with equals and hashCode, and either can throw.
		try
		{
			if ( obj == null || !_visited.add( obj))
			{
				return;
			}
		}
		catch ( RuntimeException exc)
		{
			_writer.println( "Failed to record object " + obj);
			exc.printStackTrace( _writer);
			return;
		}
		// Types in java.lang, such as String or boxed numbers, are shown only by their header.
		if ( c.getName().startsWith( "java.lang"))
		{
			return;
		}
		if ( c.isArray())
		{
			int len = Array.getLength( obj);
			boolean primitive = c.getComponentType().isPrimitive();
			NumberFormat format = NumberFormat.getIntegerInstance();
			format.setMinimumIntegerDigits( 6);
			for ( int i = 0; i < len; i++)
			{
				BaseLogger.tabOut( tab + 1, _writer);
				_writer.print( "[");
				_writer.print( format.format( i));
				_writer.print( "] ");
				Object element = Array.get( obj, i);
				// Array.get boxes primitive elements, so they are printed directly rather than
				// recursed into.
				if ( primitive)
				{
					_writer.println( element.toString());
				}
				else
				{
					displayState( element, tab + 1);
				}
			}
		}
		else
		{
			do
			{
				Field[] fields = c.getDeclaredFields();
				try
				{
					AccessibleObject.setAccessible( fields, true);
				}
				catch ( RuntimeException exc)
				{
					// Fields of classes in modules not open to this code cannot be read.
					BaseLogger.tabOut( tab + 1, _writer);
					_writer.println( "Fields of " + c.getName() + " not accessible");
					fields = new Field[0];
				}
				for ( int i = 0; i < fields.length; i++)
				{
					Field field = fields[i];
					final int flags = field.getModifiers();
					if ( (flags & _ignore_modifiers) != 0)
					{
						continue;	// skip this field
					}
					BaseLogger.tabOut( tab + 1, _writer);
					_writer.print( field.getName());
					_writer.print( " = ");
					Object value = field.get( obj);
					Class ftype = field.getType();
					if ( ftype.isPrimitive())
					{
						_writer.println( value.toString());
					}
					else
					{
						displayState( value, tab + 1);
					}
				}
				// Walks up the superclass chain, so inherited fields are printed after the class's
				// own fields.
				c = c.getSuperclass();
			}
			while ( c != null);
		}
	}

	private final PrintWriter _writer;	
	private final Set< Object> _visited = new HashSet< Object>(10000);
	private final int _ignore_modifiers;
	private static final ThreadLocal< Boolean> _dumping_state = new ThreadLocal< Boolean>();
}
