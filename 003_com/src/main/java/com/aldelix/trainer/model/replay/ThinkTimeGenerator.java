/*
 * Defines the think-time contract used during replay and keeps a process-wide static registry of
 * the available generators. getGenerators must run first: it lazily builds the five built-ins,
 * then appends custom generators and reads the chosen default from a serialized preferences file.
 * The other static methods change the shared list and the selection in memory. saveList writes
 * them back in the order the reader expects.
 */
package com.aldelix.trainer.model.replay;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ThinkTimeGenerator 
	implements Serializable
{
	public abstract long getThinkTime(long txn_ttime);
	
	public abstract long getAverageThinkTime(long txn_ttime);
	
	// Class methods
	
	public static List<ThinkTimeGenerator> getGenerators()
	{
		// DEFAULT_GENERATORS doubles as the initialized flag, so the file is read only on the
		// first call.
		if(DEFAULT_GENERATORS == null)
		{
			GENERATORS = new ArrayList<ThinkTimeGenerator>();

			ThinkTimeGenerator[] defs = {
				new RecordedTTG(), 
				new NoTTG(),
				new ProportionalRangeTTG(90, 120),
				new ProportionalRangeTTG(75, 150),
				new ProportionalRangeTTG(50, 200)
			};
			
			DEFAULT = defs[0];
			SELECTED_DEFAULT = defs[0];
			DEFAULT_GENERATORS = new ArrayList<ThinkTimeGenerator>();
			
			for(ThinkTimeGenerator gen : defs)
			{
				DEFAULT_GENERATORS.add(gen);
				GENERATORS.add(gen);
			}
			
			// Any read or cast failure is logged and the built-ins stay; if the default was read
			// before the failure, that selection is kept.
			try
			{
				ArrayList<ThinkTimeGenerator> custom_gens = new ArrayList<ThinkTimeGenerator>();				
				File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
				if(file.exists())
				{
					ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
					try
					{
						SELECTED_DEFAULT = (ThinkTimeGenerator) in.readObject();
						custom_gens = (ArrayList<ThinkTimeGenerator>) in.readObject();
					}
					finally
					{
						in.close();
					}
				}				
				// Custom generators follow the built-ins, so after loading, the built-ins take the
				// first five places.
				for(ThinkTimeGenerator gen : custom_gens)
				{
					GENERATORS.add(gen);
				}
			}
			catch(Exception e)
			{
				Debug.log.out("ThinkTimeGenerator.getGenerators() - unable to read config file", e);
			}			
		}
		
		return Collections.unmodifiableList(GENERATORS);
	}
		
	public static void restoreDefaults()
	{
		// Drops custom generators but leaves the selected default as it is. It needs getGenerators
		// to have run.
		GENERATORS = new ArrayList<ThinkTimeGenerator>();
		for(ThinkTimeGenerator gen : DEFAULT_GENERATORS)
		{
			GENERATORS.add(gen);
		}
	}
	
	public static ThinkTimeGenerator getDefaultGenerator()
	{
		if(SELECTED_DEFAULT != null)
			return SELECTED_DEFAULT;
		return new RecordedTTG();
	}
	
	public static void addGenerator(ThinkTimeGenerator gen)
	{
		GENERATORS.add(gen);
	}
	
	public static boolean removeGenerator(ThinkTimeGenerator gen)
	{
		if(GENERATORS.contains(gen))
		{
			// Removing the selected generator falls back to the recorded built-in.
			if(gen.equals(SELECTED_DEFAULT))
			{
				SELECTED_DEFAULT = DEFAULT;
			}
			GENERATORS.remove(gen);
			return true;
		}
		return false;
	}
	
	public static void setDefault(ThinkTimeGenerator gen)
	{
		SELECTED_DEFAULT = gen;
	}
	
	public static boolean isDefault(ThinkTimeGenerator gen)
	{
		return gen.equals(SELECTED_DEFAULT) ? true : false;
	}
	
	public static boolean isInDefaultList(ThinkTimeGenerator gen)
	{
		return DEFAULT_GENERATORS.contains(gen) ? true : false;
	}
	
	public static void saveList() 
	{
		try
		{
			File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
			ArrayList<ThinkTimeGenerator> custom_gens = new ArrayList<ThinkTimeGenerator>();
			
			for(ThinkTimeGenerator gen : GENERATORS)
			{
				// Matching is by equals, so a custom range equal to a built-in one is not saved.
				if(!DEFAULT_GENERATORS.contains(gen))
					custom_gens.add(gen);
			}
			
			// With nothing custom and the recorded default selected, the file is deleted instead
			// of written, so the next load uses the built-ins alone.
			if(custom_gens.size() == 0 && SELECTED_DEFAULT.equals(DEFAULT))
			{
				if(file.exists())
					file.delete();
				return;
			}

			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			
			// Written in the order getGenerators reads: the selected default, then the custom
			// list.
			out.writeObject(getDefaultGenerator());
			out.writeObject(custom_gens);
			out.close();
		}
		catch(Exception e)
		{
			Debug.log.out("ThinkTimeGenerator.saveList() - unable to write config file", e);
		}
	}
	
	private static ThinkTimeGenerator DEFAULT = null;
	private static ThinkTimeGenerator SELECTED_DEFAULT = null;
	private static ArrayList<ThinkTimeGenerator> GENERATORS = null;
	private static ArrayList<ThinkTimeGenerator> DEFAULT_GENERATORS = null;
	private static final String CONFIG_FILE = "ThinkTimeGenerators.cfg";
	
	static final long serialVersionUID = -3269153069545535800L;
}
