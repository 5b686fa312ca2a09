package com.dalvinia.util.generators;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
* ListDataGenerator is a data generator which gets values from a list of texts
* stored in a file. The list files are found in the "lists" configuration folder.
* The display names of the lists are looked up in the TextFactory, falling back
* to the base file name.
*/
public class ListDataGenerator extends DataGenerator
{
    /**
     * Singleton-like array of all list names. This array is created by getListNames()
     * method and must be the same length as LIST_FILENAMES
     */
    private static String[] LIST_NAMES = null;
    
    /**
     * LIST_FILENAMES array contains full filenames for all lists. The indexes
     * in this array are used to identify the list file.
     */
    private static String[] LIST_FILENAMES = null;
    
    /**
     * Filename of the list selected out of all lists available.
     */
    private String _list_filename;
    
    /**
     * _randomize, if true, selects random line from the list, otherwise the lines
     * are entered in sequential order and are recycled.
     */
    public boolean _randomize;
    
    /**
     * _edit_mode determines what case mode the data should be edited as (if at all).
     */
    public int _edit_mode;
    
    /**
     * Serialization ID
     */
    static final long serialVersionUID = -7225278319143194530L;

    /**
     * getIndex(ListDataGenerator) returns the index of the list within all lists.
     */
    public static int getIndex(ListDataGenerator data)
    {
        // Requires getListNames() to have filled LIST_FILENAMES first. Lists are matched by file
        // name, not by display name.
        for (int i = 0; i < LIST_FILENAMES.length; i++)
            if (LIST_FILENAMES[i].equals(data._list_filename))
                return i;
        
        // A file name not found among the current lists falls back to index 0, the first list.
        return 0;
    } 

    /**
     * Constructor needs index referencing the list from LIST_NAMES array,
     * and edit mode.
     */
    public ListDataGenerator(int list_index, boolean randomize, int edit_mode)
    {
        // list_index must be a valid index into LIST_FILENAMES, so getListNames() has to run
        // first. Only the file name is kept, not the index.
        _list_filename = LIST_FILENAMES[list_index];
        _randomize = randomize;
        _edit_mode = edit_mode;
    }

    /**
     * generate(int, AtomicBoolean) is called to generate list of parameters up to number given 
     * 
     * @see com.dalvinia.util.generators.DataGenerator#generate(int, AtomicBoolean)
     */
    @Override
    public List generate(int number_of_entries, AtomicBoolean emergency_break)
    {
        // Get list contents and copy them to local buffer
        List<String> data;
        try
        {
            // The file is read again on every call, so edits to the list file take effect on the
            // next generation.
            File file = new File(SystemProperties.getConfigFilePathName
                (
                    FOLDER_NAME, 
                    _list_filename
                ));
            
            data = FileUtilities.readTextLines(file);
            
            int i = 0;
            int length = data.size();
            // Drops empty lines and any line equal to the one kept just before it. Only adjacent
            // duplicates go: ["a","a","b","a"] becomes ["a","b","a"].
            while (i < length)
            {
                String s = data.get(i);
                
                // Remove empty strings
                if (s == null || s.length() == 0)
                {
                    // i is not advanced because the next line has shifted into position i.
                    data.remove(i);
                    --length;
                }
                else if (i > 0 && s.equals(data.get(i - 1)))
                {
                    // Remove duplicate strings
                    data.remove(i);
                    --length;
                }
                else
                {
                    ++i;
                }
            }
        }
        catch (IOException e)
        {
            // A read failure is logged and yields an empty list rather than an exception.
            Debug.log.out("ListDataGenerator.generate() - cannot read source list: " + 
                                                                _list_filename, e);
            return new ArrayList();
        }

        // An empty list gives an empty output list.
        if (data.isEmpty())
            return new ArrayList();

        // Fill up output list
        if (_randomize)
            return generateRandomList(data, number_of_entries, emergency_break);
        else
            return generateSequentialList(data, number_of_entries, emergency_break);
    }

    /**
     * generateSequentialList(List, int, AtomicBoolean) generates sequential list.
     */
    private List generateSequentialList(List<String> data,
            int number_of_entries, AtomicBoolean emergency_break)
    {
        int index = 0;
        int data_length = data.size();
        
        ArrayList output_data = new ArrayList(number_of_entries);
        // emergency_break must stay true for the loop to go on. Clearing it stops the loop and
        // returns the entries made so far.
        for (int n = 0; n < number_of_entries && emergency_break.get(); n++)
        {
            String edited_data = performEdit(data.get(index));
            output_data.add(edited_data);
            
            if (++index == data_length)
                index = 0;
        }
        return output_data;
    }

    /**
     * generateRandomList(List, int, AtomicBoolean) generates randomized list.
     */
    private List generateRandomList(List<String> data,
            int number_of_entries, AtomicBoolean emergency_break)
    {
        int data_length = data.size();
        ArrayList output_data = new ArrayList(number_of_entries);
        
        // Seeded from the clock, so calls at different times give different sequences. Lines may
        // repeat.
        Random rnd = new Random(System.currentTimeMillis());
        for (int i = 0; i < number_of_entries && emergency_break.get(); i++)
        {
            // nextInt(data_length) returns 0 to data_length - 1, so data_length must be above
            // zero.
            String edited_data = performEdit(data.get(rnd.nextInt(data_length)));
            output_data.add(edited_data);
        }
        return output_data;
    }

    /**
     * An optimized buffer to avoid constant reallocations
     */
    transient public StringBuffer _buffer;
    
    /**
     * performEdit(String) contains code to edit the data. The edits are controlled
     * by data generator's edit mode
     */
    private String performEdit(String data) 
    {
        switch (_edit_mode)
        {
            case EDIT_CAPITALIZE:
                {    
                    // The buffer is created on first use and reused between calls. Being
                    // transient, it is not serialized and is null again after deserialization.
                    if (_buffer == null)
                        _buffer = new StringBuffer();
                    
                    _buffer.setLength(0);
                    // Empty lines were removed in generate(), so charAt(0) always has a character
                    // to read.
                    char first_char = data.charAt(0);
                    _buffer.append(data.toLowerCase());
                    if (Character.isUpperCase(first_char))
                        _buffer.setCharAt(0, first_char);
                    else
                        _buffer.setCharAt(0, Character.toUpperCase(first_char));
                    
                    return _buffer.toString();
                }
            case EDIT_LOWERCASE:
                return data.toLowerCase();
                
            case EDIT_UPPERCASE:
                return data.toUpperCase();
                
            default:
                return data;
        }
    }

    /**
     * Name of the configuration folder containing the lists
     */
    public static final String FOLDER_NAME = "lists";

    /**
     * getListNames() returns names of all lists in the lists folder. These
     * names and their indexes in the returned names array will be used to
     * identify the source list in the test data configuration.
     */
    public static String[] getListNames()
    {
        // Built once and cached. Later changes to the lists folder are not picked up.
        if (LIST_NAMES == null)
        {
            // Get lists from folder and populate available list names
            File[] LISTS = SystemProperties.getConfigFilesInFolder(FOLDER_NAME);
        
            LIST_NAMES = new String[LISTS.length];
            LIST_FILENAMES = new String[LISTS.length];
        
            for (int i = 0; i < LISTS.length; ++i)
            {
                LIST_FILENAMES[i] = LISTS[i].getName();
                
                // The key is the file name up to its first dot: "us.states.txt" gives "us". Every
                // list file name must contain a dot.
                String key = LIST_FILENAMES[i].substring(0, LIST_FILENAMES[i].indexOf("."));
                String name = TextFactory.getText("ListDataGenerator." + key);
                
                // A text starting with '<' is taken as no entry for the key, so the base file name
                // is shown instead.
                if (name.startsWith("<"))
                    LIST_NAMES[i] = key;
                else
                    LIST_NAMES[i] = name;
            }
        }
        return LIST_NAMES;
    }
    
    /**
     * EDIT_NONE, EDIT_CAPITALIZE, EDIT_LOWERCASE, and EDIT_UPPERCASE are the 
     * supported edit modes.
     */
    public static final int EDIT_NONE = 0;
    /**
     * These are the values _edit_mode holds. Any value other than 1 to 3 leaves the data
     * unchanged.
     */
    public static final int EDIT_CAPITALIZE = 1;
    public static final int EDIT_LOWERCASE = 2;
    public static final int EDIT_UPPERCASE = 3;
}
