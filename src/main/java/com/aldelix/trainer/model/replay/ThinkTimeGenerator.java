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
 * This base class defines the API used by classes that can <i>randomize</i> the
 * time between requests.  The <b>page think time</b> is the recorded value that would
 * be used as a starting point.  Generators will create a value derived from
 * this value.
 */
public abstract class ThinkTimeGenerator implements Serializable {
    /**
     * Calculates an adjusted think time based on the specified time.
     *
     * @param  page_think_time  the <b>page think time</b>
     * @return calculated think time based on the page think time
     */
    public abstract long getThinkTime(long page_think_time);

    /**
     * Gets calculated average think time based on the specified time.
     *
     * @param  page_think_time  the <b>page think time</b>
     * @return the average think time based on the page think time
     */
    public abstract long getAverageThinkTime(long page_think_time);

    /**
     * The <b>actual generator</b> used for a specific user will be stored here.  This
     * allows the user to do things like maintain their own pacing.  This defaults
     * to just being this instance, but sub-classes can override if they need to
     * keep state.  This allows the overall generator configuration to apply some
     * <i>distribution model</i> to establish all of the users' pacing, but
     * each actual user retains their own state.
     *
     * @return the forUser.
     */
    public ThinkTimeGenerator forUser() {
        // Shared by all users unless a subclass returns a per-user object.
        return this;
    }

    /**
     * Returns the list of supported generators, instantiating them if
     * they haven't been yet.  Basically, this starts out with a default list
     * in the case where no configuration file existed, but later the file
     * will be written and then we'll start combining the default list with
     * whatever was read from that file.  This default list should never be
     * modified.
     *
     * @return the generators
     */
    public static List<ThinkTimeGenerator> getGenerators() {
        // DEFAULT_GENERATORS being null is the one-time initialization flag. GENERATORS, DEFAULT
        // and SELECTED_DEFAULT are all set inside this branch.
        if (DEFAULT_GENERATORS == null) {
            GENERATORS = new ArrayList<ThinkTimeGenerator>();

            // Need the default set of generators.
            //
            ThinkTimeGenerator[] def_gens = new ThinkTimeGenerator[] {
                new RecordedTTG(),
                new NoTTG(),
                new ProportionalRangeTTG(90, 120),
                new ProportionalRangeTTG(75, 150),
                new ProportionalRangeTTG(50, 200)
            };

            // Pick the 75% - 150% range as the default.  This may get
            // replaced by loading a config file.
            //
            DEFAULT = def_gens[3];
            // DEFAULT and SELECTED_DEFAULT start as the same object. Only a config file or
            // setDefault() separates them.
            SELECTED_DEFAULT = def_gens[3];

            // Put these in this "definitive" list as well as in the working
            // list.  We keep this separate so we can remove and add around
            // these as we wish.  This also helps us save the working list
            // and make sure we don't just save out all default entries as
            // well.
            //
            DEFAULT_GENERATORS = new ArrayList<ThinkTimeGenerator>();
            for (ThinkTimeGenerator generator : def_gens) {
                DEFAULT_GENERATORS.add(generator);
                // The same instances go in both lists, so identity checks such as generator ==
                // DEFAULT in removeGenerator() match built-ins.
                GENERATORS.add(generator);
            }

            // Try to load any existing config files and if this looks
            // right then add these to the list too.
            //
            try {
                // Starts empty so the append loop adds nothing when no file exists.
                ArrayList<ThinkTimeGenerator> custom_generators =
                    new ArrayList<ThinkTimeGenerator>();
                File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));

                if (file.exists()) {
                    ObjectInputStream stream =
                        new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));

                    // Read order must match saveList(): the selected default first, then the list
                    // of user generators.
                    try {
                        SELECTED_DEFAULT = (ThinkTimeGenerator) stream.readObject();
                        custom_generators = (ArrayList<ThinkTimeGenerator>) stream.readObject();
                    } finally {
                        stream.close();
                    }
                }
                
                // Append whatever the user saved.
                //
                for (ThinkTimeGenerator generator : custom_generators) {
                    // User generators are appended after the built-ins, and nothing filters
                    // duplicates here.
                    GENERATORS.add(generator);
                }
            }
            catch (Exception ex) {
                // If the first read succeeded and the second failed, the default from the file
                // stays selected while its custom generators are absent.
                Debug.log.out("ThinkTimeGenerator.getGenerators() - unable to read config file", ex);
            }
        }

        // The view wraps the current list. After restoreDefaults() swaps in a new list, views
        // handed out earlier keep showing the old one.
        return Collections.unmodifiableList(GENERATORS);
    }

    /**
     * Restores defaults in the list of generators by copying the contents
     * of the generators that came with the program.    
     */
    public static void restoreDefaults() {
        // Assumes getGenerators() has already run, or DEFAULT_GENERATORS is null. SELECTED_DEFAULT
        // is left unchanged.
        GENERATORS = new ArrayList<ThinkTimeGenerator>();
        for (ThinkTimeGenerator generator : DEFAULT_GENERATORS) {
            GENERATORS.add(generator);
        }
    }

    /**
     * Returns the <b>latest</b> default generator.  This might be one of the
     * system defaults, or might be a user-selected set of values. 
     *
     * @return the default generator
     */
    public static ThinkTimeGenerator getDefaultGenerator() {
        // A null selection triggers the lazy load, which sets it from the built-ins or the file.
        if (SELECTED_DEFAULT == null) {
            getGenerators();
        }

        if (SELECTED_DEFAULT != null) {
            return SELECTED_DEFAULT;
        }
        else {
            // Reached only if the file supplied a null default. A new instance is returned on each
            // call.
            return new RecordedTTG();
        }
    }

    /**
     * Adds a generator to the end of the list.
     *
     * @param generator  the object to add
     */
    public static void addGenerator(ThinkTimeGenerator generator) {
        // Assumes getGenerators() has already run, so that GENERATORS is not null.
        GENERATORS.add(generator);
    }

    /**
     * Removes a specified generator from the list.  If it was the built-in
     * default, the first built-in generator becomes the built-in default.
     *
     * @param generator  the object to remove
     * @return true if removed
     */
    public static boolean removeGenerator(ThinkTimeGenerator generator) {
        // contains() and remove() go by equals(), so the first range with the same bounds is
        // removed. The DEFAULT test below goes by identity.
        if (GENERATORS.contains(generator)) {
            if (generator == DEFAULT) {
                // Index 0 is the RecordedTTG built-in. SELECTED_DEFAULT is not touched.
                DEFAULT = DEFAULT_GENERATORS.get(0);
            }

            GENERATORS.remove(generator);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sets a specified generator as the default one.
     *
     * @param generator  the generator to make the default one
     */
    public static void setDefault(ThinkTimeGenerator generator) {
        SELECTED_DEFAULT = generator;
    }

    /**
     * Returns true if a specified generator is <b>the</b> default one.
     *
     * @param generator  the generator to check for being the default
     * @return  true if the default
     */
    public static boolean isDefault(ThinkTimeGenerator generator) {
        // Uses equals(), so any range with the same bounds as the selected one counts as the
        // default. A null generator throws.
        return generator.equals(SELECTED_DEFAULT);
    }

    /**
     * Return true if this is one of the original generators added by
     * the program and not decided by the user.
     *
     * @param generator  the generator to check
     * @return  true if a generator that came with the program
     */
    public static boolean isInDefaultList(ThinkTimeGenerator generator) {
        return DEFAULT_GENERATORS.contains(generator);
    }

    /**
     * Persists the <b>change</b> between the list of generators and the
     * built-in list.  If no differences, then nothing's written and the file is
     * removed if it exists.
     */
    public static void saveList() {
        try {
            File file = new File(SystemProperties.getPreferencesFile(CONFIG_FILE));
            // SELECTED_DEFAULT must be non-null before saving, since it is dereferenced below.
            ArrayList<ThinkTimeGenerator> gens_to_write = new ArrayList<ThinkTimeGenerator>();

            // Find the real list to save, which should only be changes to
            // the built-in ones.
            //
            for (ThinkTimeGenerator generator : GENERATORS) {
                // Matched by equals(), so a user entry with the same bounds as a built-in range is
                // not written.
                if (!DEFAULT_GENERATORS.contains(generator)) {
                    gens_to_write.add(generator);
                }
            }

            // If there are no user-defined generators and the selected
            // default is the built-in one, there's nothing to save.
            //
            if (gens_to_write.size() == 0 && SELECTED_DEFAULT.equals(DEFAULT_GENERATORS.get(3))) {
                // Deleting the file means the next load falls back to the built-in list and the
                // 75% - 150% default.
                if (file.exists()) {
                    file.delete();
                }
                return;
            }

            ObjectOutputStream stream =
                new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

            try {
                // It's important to write the default generator first.
                //
                stream.writeObject(getDefaultGenerator());
                // Written second to match the read order in getGenerators().
                stream.writeObject(gens_to_write);
            } finally {
                stream.close();
            }
        }
        catch (Exception ex) {
            Debug.log.out("ThinkTimeGenerator.saveList() - unable to write config file", ex);
        }
    }

    /** Built-in default generator. */
    private static ThinkTimeGenerator DEFAULT = null;
    private static ThinkTimeGenerator SELECTED_DEFAULT = null;
    /** List of known generator classes. */
    private static ArrayList<ThinkTimeGenerator> GENERATORS = null;
    private static ArrayList<ThinkTimeGenerator> DEFAULT_GENERATORS = null;
    
    /**
     * Resolved against the preferences location on every load and save.
     */
    private static final String CONFIG_FILE = "ThinkTimeGenerators.cfg";
    /** Class version number. */
    private static final long serialVersionUID = -3_269_153_069_545_535_800L;
}
