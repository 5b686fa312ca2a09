/*
 * Builds a list of strings for generated data from a text file in the "lists" config folder. The
 * file is picked by an index into the file names that getListNames gathers into static arrays, so
 * getListNames must run before the constructor or getIndex reads those arrays. generate reads the
 * file and cleans it, then fills the requested rows either in file order or by random picks. Each
 * value passes through performEdit before it is added.
 */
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

public class ListDataGenerator extends DataGenerator
{
  public ListDataGenerator(int list_index,boolean randomize,int edit_mode){
    _list_filename = LIST_FILENAMES[list_index];
    _randomize = randomize;
    _edit_mode = edit_mode;
  }
  
  public List generate(int num_rows,AtomicBoolean emergency_break){
    List<String> source_list;
    
    try{
      File _source = new File(SystemProperties.getConfigFilePathName(FOLDER_NAME,_list_filename));
      source_list = FileUtilities.readTextLines(_source);
      int num_items = source_list.size();
      // Drops empty lines and any line equal to the one kept before it, stepping i back after each
      // removal so the item that moved into slot i is checked next; for example ["a","","a","b"]
      // becomes ["a","b"], because once "" is removed the second "a" sits next to the first and is
      // dropped too.
      for(int i=0; i<num_items; i++){
	String item = source_list.get(i);
	if(item == null || item.length() == 0){
	  source_list.remove(i);
	  --num_items;
	  --i;
	}else if(i>0 && item.equals(source_list.get(i-1))){
	  // remove redundant successive items
	  source_list.remove(i);
	  --num_items;
	  --i;
	}
      }
    }catch(IOException ex){
      Debug.log.out("ListDataGenerator.generate() - cannot read source list: "+_list_filename,ex);
      // A read failure is logged and gives an empty list, so the caller gets no rows instead of an
      // exception.
      return new ArrayList<String>();
    }
    
    if(_randomize)
      // are we doing sequential or random selection?
      return generateRandomList(source_list,num_rows,emergency_break);
    else
      return generateSequentialList(source_list,num_rows,emergency_break);
  }
  
  /***
      Do sequential generation.
   */
  private List generateSequentialList(List<String> source_list,int num_rows,AtomicBoolean emergency_break){
    // An empty source_list gives an empty output list.
    int source_list_size = source_list.size();
    if(source_list_size == 0)
      return new ArrayList<String>();
    ArrayList<String> output_list = new ArrayList<String>(num_rows);
    int source_index = 0;
    // Rows are added only while emergency_break reads true, so clearing it returns the rows made
    // so far; with 3 source items and num_rows 7 the source indexes used are 0,1,2,0,1,2,0.
    for(int i=0; i<num_rows && emergency_break.get(); i++){
      output_list.add( performEdit(source_list.get(source_index)) );
      ++source_index;
      if(source_index == source_list_size)
	// restart at the beginning
	source_index = 0;
    }
    return output_list;
  }
  
  /***
      Do randomized generation
  */
  private List generateRandomList(List<String> source_list,int num_rows,AtomicBoolean emergency_break){
    int source_list_size = source_list.size();
    if(source_list_size == 0)
      return new ArrayList<String>();
    ArrayList<String> output_list = new ArrayList<String>(num_rows);
    
    // Seeded from the clock, so each call gives a different order; the same item may be picked
    // more than once.
    Random randomizer =new Random(System.currentTimeMillis());
    for(int i=0; i<num_rows && emergency_break.get(); i++){
      int index = randomizer.nextInt(source_list_size);
      output_list.add( performEdit(source_list.get(index)) );
    }
    
    return output_list;
  }
  
  /**
   * value is never empty here because generate removed empty lines, so charAt(0) cannot fail;
   * EDIT_CAPITALIZE lowercases the whole string and then uppercases the first letter, turning
   * "mcDONALD" into "Mcdonald".
   */
  private String performEdit(String value){
    switch(_edit_mode){
      case EDIT_CAPITALIZE:
	// _buffer is transient, so after deserialization it is null and is created again on first use;
	// later calls reuse it.
	if(_buffer == null)
	  _buffer = new StringBuffer();
	    
	_buffer.setLength(0);
	char first = value.charAt(0);
	_buffer.append(value.toLowerCase());
	if(Character.isUpperCase(first))
	  _buffer.setCharAt(0,first);
	else
	  _buffer.setCharAt(0, Character.toUpperCase(first));
	return _buffer.toString();
		
      case EDIT_LOWERCASE:
	return value.toLowerCase();

      case EDIT_UPPERCASE:
	return value.toUpperCase();
      default:
	return value;
    }
  }

  public static String[] getListNames(){
    // The names are built once and cached in the static arrays, so files added to the folder
    // afterwards are not picked up.
    if(LIST_NAMES == null){
      File[] LISTS=null;
      LISTS = SystemProperties.getConfigFilesInFolder(FOLDER_NAME);
      LIST_NAMES = new String[LISTS.length];
      LIST_FILENAMES = new String[LISTS.length];
      for(int i=0;i<LISTS.length;i++){
	LIST_FILENAMES[i] = LISTS[i].getName();
	// The base name is the file name up to its first dot, so "cities.txt" looks up the text key
	// "ListDataGenerator.cities".
	String base_name=LIST_FILENAMES[i].substring(0,LIST_FILENAMES[i].indexOf("."));
	String display_name=TextFactory.getText("ListDataGenerator."+base_name);
	// When the looked-up text begins with "<", the file's base name is shown instead.
	if(display_name.startsWith("<"))
	  LIST_NAMES[i] = base_name;
	else
	  LIST_NAMES[i] = display_name;
      }
    }

    return LIST_NAMES;
  }
  private String _list_filename;
  
  /**
   * Finds this generator's file name among the cached names; if no entry matches, it returns 0,
   * the first list.
   */
  public static int getIndex(ListDataGenerator generator){
    for(int i=0; i<LIST_FILENAMES.length; i++){
      if(LIST_FILENAMES[i].equals(generator._list_filename))
	return i;
    }
    
    // default to the first list
    return 0;
  }
  
  public int _edit_mode;

  /**
     True if we are to select values at random from the source list.  False
     if we are to take them sequentially.
  */
  public boolean _randomize;
  
  /**
   * LIST_NAMES and LIST_FILENAMES are parallel arrays: the same index gives a list's display name
   * and its file name.
   */
  private static String[] LIST_NAMES = null;
  private static String[] LIST_FILENAMES = null;
  
  /**
     Buffer used to make string edits
  */
  public transient StringBuffer _buffer;
  
  public static final String FOLDER_NAME = "lists";
  public static final int EDIT_NONE = 0;
  public static final int EDIT_CAPITALIZE = 1;
  public static final int EDIT_LOWERCASE = 2;
  public static final int EDIT_UPPERCASE = 3;
  static final long serialVersionUID = -7225278319143194530L;
}
