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

/**
 * The "think time" generator returns the think time to use
 * with each replay. There are many different types of
 * generators to simulate the many different "think time" types
 * that can be used during a replay.
 */
public abstract class ThinkTimeGenerator implements Serializable {


	/**
	 * Obtains the think time to use with the replay.
	 * @param page_think_time The amount of "think time" recorded on the page.
	 */
	public abstract long getThinkTime(long page_think_time);

	/**
	 * Returns the average think time used by this generator type based
	 * on a page "think time".
	 */
	public abstract long getAverageThinkTime(long page_think_time);
	
	/**
	 * Gets a ThinkTimeGenerator instance that is tailored to each user
	 * in the user profile.
	 * The behavior of this method is dependent on the
	 * implementation, but default implementations will 
	 * just return this instance. 
	 * This method never returns null.
	 */
	public ThinkTimeGenerator forUser() {
		// Return the current instance to the caller
		return this;
	}
	
	// -----------------------------------------------------------------
	// Static code dealing with list of available generators.
	// -----------------------------------------------------------------
	
	public static List<ThinkTimeGenerator> getGenerators() {
		// Built on the first call only; later calls return the current list.
		if(DEFAULT_GENERATORS == null) {
			// The default generators must
			// be added to the generators list.
			GENERATORS = new ArrayList<ThinkTimeGenerator>();
			// Order matters: index 0, RecordedTTG, is the fallback default that removeGenerator
			// uses.
			ThinkTimeGenerator[] def_gens = new ThinkTimeGenerator[] {
					new RecordedTTG(), new NoTTG(), new ProportionalRangeTTG(90, 120),
					new ProportionalRangeTTG(75, 150), new ProportionalRangeTTG(50, 200)};
			DEFAULT = def_gens[0];
			SELECTED_DEFAULT = def_gens[0];
			DEFAULT_GENERATORS = new ArrayList<ThinkTimeGenerator>();
			for(ThinkTimeGenerator generator : def_gens) {
				DEFAULT_GENERATORS.add(generator);
				GENERATORS.add(generator);
			}
			try {
				ArrayList<ThinkTimeGenerator> custom_generators = new ArrayList<ThinkTimeGenerator>();
				File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
				if(file.exists()) {
					// The file holds the selected default, then the list of custom generators, in
					// the order saveList writes them.
					ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
					try {
						SELECTED_DEFAULT = (ThinkTimeGenerator)stream.readObject();
						custom_generators = (ArrayList)stream.readObject();
					} finally {
						stream.close();
					}
				}
				// Custom generators follow the built-ins; if reading fails, the built-ins remain
				// and the error is logged.
				for(ThinkTimeGenerator generator : custom_generators) {
					GENERATORS.add(generator);
				}
			} catch (Exception e) {
				Debug.log.out("ThinkTimeGenerator.getGenerators() - unable to read config file", e);
			}
		}
		// Callers get a read-only view; changes go through addGenerator and removeGenerator.
		return Collections.unmodifiableList(GENERATORS);
	}
	
	/**
	 * Reuses the same built-in instances; the selected default is left unchanged.
	 */
	public static void restoreDefaults() {
		GENERATORS = new ArrayList<ThinkTimeGenerator>();
		for(ThinkTimeGenerator generator : DEFAULT_GENERATORS) {
			GENERATORS.add(generator);
		}
	}

	/**
	 * Falls back to a new RecordedTTG when nothing has been selected yet.
	 */
	public static ThinkTimeGenerator getDefaultGenerator() {
		if(SELECTED_DEFAULT != null) {
			return SELECTED_DEFAULT;
		} else {
			return new RecordedTTG();
		}
	}

	/**
	 * Requires getGenerators() to have run; GENERATORS is null before that.
	 */
	public static void addGenerator(ThinkTimeGenerator generator) {
		GENERATORS.add(generator);
	}
	
	public static boolean removeGenerator(ThinkTimeGenerator generator) {
		// contains matches by equals, but the default check below matches by identity.
		if(GENERATORS.contains(generator)) {
			// Is this generator the default generator?
			if(generator == SELECTED_DEFAULT) {
				// Set the new default to be the recorded TTG
				SELECTED_DEFAULT = DEFAULT_GENERATORS.get(0);
			}
			// Remove the generator from the list
			GENERATORS.remove(generator);
			return true;
		}
		return false;
	}

	public static void setDefault(ThinkTimeGenerator generator) {
		SELECTED_DEFAULT = generator;
	}

	public static boolean isDefault(ThinkTimeGenerator generator) {
		// Matches by equals, so an equal but distinct instance also counts as the default.
		return generator.equals(SELECTED_DEFAULT);
	}

	public static boolean isInDefaultList(ThinkTimeGenerator generator) {
		return DEFAULT_GENERATORS.contains(generator);
	}

	public static void saveList() {
		try {
            /** 
             * Do not save the list for this user unless they have
             * custom items or a non-default selection to store.
             */
			File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
			ArrayList<ThinkTimeGenerator> gens_to_write = new ArrayList<ThinkTimeGenerator>();
			// Only generators not equal to a built-in one are persisted.
			for(ThinkTimeGenerator generator : GENERATORS) {
				if(!DEFAULT_GENERATORS.contains(generator)) {
					gens_to_write.add(generator);
				}
			}
			// With nothing custom and the built-in default selected, the file is deleted so the
			// next load uses the built-ins alone.
			if(gens_to_write.size() == 0 && SELECTED_DEFAULT.equals(DEFAULT)) {
				if(file.exists()) {
					file.delete();
				}
				return;
			}
			ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			// Write order must match the read order in getGenerators.
			try {
				stream.writeObject(getDefaultGenerator());
				stream.writeObject(gens_to_write);
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			Debug.log.out("ThinkTimeGenerator.saveList() - unable to write config file", e);
		}
	}
	
	// -----------------------------------------------------------------
	// Static configurables
	// -----------------------------------------------------------------
	
	private static ThinkTimeGenerator DEFAULT = null;
	
	private static ThinkTimeGenerator SELECTED_DEFAULT = null;
	
	private static ArrayList<ThinkTimeGenerator> GENERATORS = null;
	private static ArrayList<ThinkTimeGenerator> DEFAULT_GENERATORS = null;
	
	private static final String CONFIG_FILE = "ThinkTimeGenerators.cfg";
	
	/**
	 * Serial version id.
	 */
	private static final long serialVersionUID = -3269153069545535800L;

}
