/*
 * Base for HTTP extractors. It holds an optional tag and derives the extractor's user-variable set
 * from getVariableName. When getDependantVariable returns a name, it declares a dependency on that
 * user-state variable. Subclasses override those two methods and the set and dependency methods
 * follow without further code. By default an extractor is required and reports priority 100.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseExtractor extends BaseActor implements Serializable, HttpExtractor
{
	protected BaseExtractor()
	{ }
	
	/**
	 * Copy constructor; only the tag is copied.
	 */
	protected BaseExtractor(BaseExtractor be)
	{
		_tag = be._tag;
	}
	
	public void setTag(String tag)
	{
		_tag = tag;
	}
	public String getTag()
	{
		return _tag;
	}
   public boolean isTagged(String tag)
   {
      // equals is called on the argument, so a null argument throws NullPointerException, while a
      // null _tag gives false for any non-null argument.
      if(tag.equals(_tag))
      {
         return true;
      }
      else
      {
         return false;
      }
   }
	
	public String toString()
	{
		return getClass().getName();
	}
	
	/**
	 * Tag suffix that subclasses append to their own descriptions; empty when untagged.
	 */
	public String getSuperString()
	{
		if(_tag == null)
		{
			return "";
		}
		else
		{
			return ", tag=" + _tag;
		}
	}
	
	protected String _tag = null;
	
	/**
	 * Read once when the class loads; when true, subclasses log each extracted value.
	 */
	public static boolean _debug_show_extraction = DebugProperties.getDebugState("BaseExtractor.show_extraction");
	
	// Default priority
	@Deprecated
	public int getPriority()
	{
		return 100;
	}
	
	/**
	 * Returns an empty set for a null name and a one-element set otherwise; both are immutable, so
	 * callers must copy them before changing them.
	 */
	public Set<String> getUserVariableNames()
	{
	   String var = getVariableName();
	   Set<String> vars;
	   if(var == null)
	   {
	      vars = Collections.emptySet();
	   }
	   else
	   {
	      vars = Collections.singleton(var);
	   }
	   return vars;
	}
	
	public Set<Object> getMatchComponents()
	{
	   // Copied into a HashSet so the caller gets a set it can change.
	   return new HashSet<Object>(getUserVariableNames());
	}
	
	public String getDependantVariable()
	{
	   return null;
	}
	
	public Set<DataSource<Http>> getDependencies()
	{
	   String depvar = getDependantVariable();
	   if(depvar != null)
	   {
	      // The dependency is a UserStateSource on the named variable, tagged through
	      // DataSourceInitializer.upgradeTag(this); with no name, BaseActor's dependencies are
	      // used.
	      return Collections.<DataSource<Http>>singleton(new UserStateSource<Http>(
	            DataSourceInitializer.upgradeTag(this), depvar));
	   }
	   return super.getDependencies();
	}
	
	public Object clone() 
	{
		try 
		{ 
	      // Shallow copy from the superclass; the checked exception is wrapped so callers need not
	      // handle it.
	      return super.clone(); 
	   } 
	   catch(CloneNotSupportedException ex) 
	   { 
	      throw new RuntimeException("Clone not supported?", ex);
	   }
	}
	
	public boolean isRequired()
	{
		return true;
	}
	
	private static final long serialVersionUID = 1834514055575360496L;
}//end class
