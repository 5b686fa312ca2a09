package com.dalvinia.util.generators;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * List Data generator
 */
public class ListDataGenerator
  extends DataGenerator
  {
  /** Stored list names */
  private static String[] LIST_NAMES = null;

  /** Stored list file names */
  private static String[] LIST_FILENAMES = null;

  /** Folder name used for search */
  public static final String FOLDER_NAME = "lists";

  /** Case edit type */
  public static final int EDIT_NONE        = 0;
  public static final int EDIT_CAPITALIZE  = 1;
  public static final int EDIT_LOWERCASE   = 2;
  public static final int EDIT_UPPERCASE   = 3;

  /** Serialization version ID */
  static final long serialVersionUID = -7225278319143194530L;

  /** List file name */
  private String     _list_filename;

  /** Randomize setting */
  public boolean _randomize;

  /** Case edit setting */
  public int       _edit_mode;
 
  /** String buffer */ 
  public transient StringBuffer _buffer;

  /**
   * Constructor
   *
   * @param list_index
   * @param randomize
   * @param edit_mode
   */
  public ListDataGenerator(
    int      list_index,
    boolean  randomize,
    int      edit_mode
    )
    {
    // getListNames() must have run first, because LIST_FILENAMES stays null until then. list_index
    // is a position in the array it builds.
    _list_filename = LIST_FILENAMES[list_index];
    _randomize     = randomize;
    _edit_mode     = edit_mode;
    }

  /**
   * Generate
   *
   * @param replication
   *
   * @return
   */
  public List generate(
    int replication
    )
    {
    List<String> list;
    try
      {
      list = FileUtilities.readTextLines(new File(SystemProperties.getConfigFilePathName(
        FOLDER_NAME,
        _list_filename
        )));

      // drop empty lines and consecutive duplicates
      int size = list.size();
      // After a removal, i steps back so the item that moved into this index is checked, and size
      // shrinks with the list. Only neighbours are compared: a, '', a becomes a, but a, b, a
      // stays.
      for (int i = 0;  i < size;  i++)
        {
        String s = list.get(i);
        if ((s == null) || (s.length() == 0))
          {
          list.remove(i);
          size--;
          i--;
          }
        else
          {
          if (i > 0)
            {
            if (s.equals(list.get(i - 1)))
              {
              list.remove(i);
              size--;
              i--;
              }
            }
          }
        }
      }
    catch (IOException e)
      {
      // A read failure yields an empty list rather than an exception.
      Debug.log.out("ListDataGenerator.generate() - cannot read source list: " + _list_filename, e);
      return(new ArrayList());
      }

    if (_randomize)
      {
      return(generateRandomList(
        list,
        replication
        ));
      }
    else
      {
      return(generateSequentialList(
        list,
        replication
        ));
      }
    } //end generate(replication)

  /**
   * Generate Sequential List
   *
   * @param source_list
   * @param replication
   *
   * @return
   */
  private List generateSequentialList(
    List<String> source_list,
    int        replication
    )
    {
    // Cycles through the source. With 3 items and replication 7 the items used are 0,1,2,0,1,2,0.
    // An empty source gives an empty list.
    int return_size = source_list.size();
    if (return_size == 0)
      return(new ArrayList());
    List return_list = new ArrayList(replication);
    for (int i = 0,  source_index = 0;  i < replication;  i++)
      {
      return_list.add(performEdit(
        source_list.get(source_index)
        ));
      source_index++;
      if (source_index == return_size)
        {
        source_index = 0;
        }
      } //end for i<replication

    return(return_list);
    } //end generateSequentialList()

  /**
   * Generate Random List
   *
   * @param source_list
   * @param replication
   *
   * @return
   */
  private List generateRandomList(
    List<String> source_list,
    int        replication
    )
    {
    int return_size = source_list.size();
    if (return_size == 0)
      return(new ArrayList());
    List return_list = new ArrayList(replication);
    // Seeded from the clock, so two calls in the same millisecond pick the same sequence. nextInt
    // needs return_size above zero.
    Random r = new Random(System.currentTimeMillis());
    for (int i = 0;  i < replication;  i++)
      {
      return_list.add(performEdit(
        source_list.get(r.nextInt(return_size))
        ));
      } //end for i<replication

    return(return_list);
    } //end generateRandomList()

  /**
   * Perform Edit
   *
   * @param item
   *
   * @return
   */
  private String performEdit(
    String item
    )
    {
    switch (_edit_mode)
      {
      case EDIT_NONE:
        {
        return(item);
        }

      case EDIT_CAPITALIZE:
        {
        // The buffer is transient, so it is null again after deserialization and is created on
        // first use.
        if (_buffer == null)
          {
          _buffer = new StringBuffer();
          }
        _buffer.setLength(0);
        // Items are never empty here, since generate() drops empty lines, so charAt(0) always
        // exists. The rest is lowercased and the first character uppercased, so 'mIXED' gives
        // 'Mixed'.
        char first = item.charAt(0);
        _buffer.append(item.toLowerCase());
        if (Character.isUpperCase(first))
          {
          _buffer.setCharAt(0,first);
          }
        else
          {
          _buffer.setCharAt(0,Character.toUpperCase(first));
          }
        return(_buffer.toString());
        }

      case EDIT_LOWERCASE:
        {
        return(item.toLowerCase());
        }

      case EDIT_UPPERCASE:
        {
        return(item.toUpperCase());
        }
      } //end switch _edit_mode

    // An unknown edit mode returns the item unchanged.
    return(item);
    } //end performEdit()

  /**
   * Get List Names
   *
   * @return
   */
  public static String[] getListNames()
    {
    // Both arrays are filled once and kept for the life of the class, so files added to the folder
    // later are not listed.
    if (LIST_NAMES == null)
      {
      File[] files = SystemProperties.getConfigFilesInFolder(FOLDER_NAME);
      LIST_NAMES     = new String[files.length];
      LIST_FILENAMES = new String[files.length];
      for (int i = 0;  i < files.length;  i++)
        {
        LIST_FILENAMES[i] = files[i].getName();
        // The key is the file name up to its first '.', so every file in the folder must contain
        // one. 'names.txt' gives the key 'names'.
        String key = LIST_FILENAMES[i].substring(
          0,
          LIST_FILENAMES[i].indexOf(".")
          );
        String text = TextFactory.getText("ListDataGenerator." + key);
        // A text starting with '<' is not used as the display name, and the key is shown instead.
        if (text.startsWith("<"))
          {
          LIST_NAMES[i] = key;
          }
        else
          {
          LIST_NAMES[i] = text;
          }
        }
      } //end if LIST_NAMES==null

    return(LIST_NAMES);
    } //end getListNames()

  public static int getIndex(
    ListDataGenerator generator
   )
    {
    for (int i = 0;  i < LIST_FILENAMES.length;  i++)
      {
      if (LIST_FILENAMES[i].equals(generator._list_filename))
        {
        return(i);
        }
      }

    // A file name that is not found falls back to index 0.
    return(0);
    } //end getIndex()

  }    // End ListDataGenerator
