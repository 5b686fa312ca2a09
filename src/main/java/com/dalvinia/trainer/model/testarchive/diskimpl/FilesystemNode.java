package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Directory-backed node whose children are named prefix plus index, such as "VU0", "VU1".
 */
public abstract class FilesystemNode
{
  protected abstract String getSubnodePrefix();

  protected File _root;

  /**
   * An existing non-directory root is rejected; a missing root is made with mkdirs, along with any
   * missing parents.
   */
  protected FilesystemNode(File root)
  {
    _root = root;
    if (_root.exists())
    {
      if (!_root.isDirectory())
        throw new IllegalArgumentException("The root must be a directory.");
    }
    else
    {
      _root.mkdirs();
    }
  }

  /**
   * Counts every subdirectory, whatever its name.
   */
  protected int getNumberSubnodes()
  {
    int count = 0;
    File [] files = _root.listFiles();
    for (int i=0; i<files.length; i++)
    {
      File file = files[i];
      if (file.isDirectory())
        count++;
    }
    
    return count;
  }

  protected File createSubnode()
  {
    // Start no lower than the count or one past the highest number, and step up to the first free
    // name: after deleting VU0 from VU0..VU2, VU3 is made.
    int num = Math.max(getNumberSubnodes(), nextAfterHighest(getSubnodePrefix(), ""));
    File subnode = new File(_root,getSubnodePrefix()+num);
    // skip numbers that are already taken
    while (subnode.exists())
    {
      ++num;
      subnode = new File(_root,getSubnodePrefix()+num);
    }

    subnode.mkdir();
    return subnode;
  }

  protected File getSubnode(int index)
  {
    File subnode = new File(_root,getSubnodePrefix()+index);
    if (subnode.exists())
      return subnode;
    else
      return null;
  }

  /**
   * A missing index is ignored, and the remaining subnodes keep their numbers.
   */
  protected void deleteSubnode(int index)
  {
    File subnode = new File(_root,getSubnodePrefix()+index);
    if (subnode.exists())
      FileUtilities.deleteDirectoryAndContents(subnode);
  }

  protected void deleteAllNodes()
  {
    FileUtilities.deleteDirectoryAndContents(_root);
  }

  protected int getNumberNumberedLeaves(String prefix)
  {
    File files[] = _root.listFiles(new NamePrefixFilter(prefix));
    return files.length;
  }

  protected File createNumberedLeaf(String prefix,String suffix)
  {
    int num = Math.max(getNumberNumberedLeaves(prefix), nextAfterHighest(prefix, suffix));
    File leaf = new File(_root,prefix+num+suffix);
    // skip numbers that are already taken
    while (leaf.exists())
    {
      ++num;
      leaf = new File(_root,prefix+num+suffix);
    }

    try
    {
      leaf.createNewFile();
    }
    catch (IOException e)
    {
      leaf = null;
    }

    return leaf;
  }

  /**
   * One more than the highest number among entries named prefix + number + suffix, or 0 if none.
   */
  private int nextAfterHighest(String prefix,String suffix)
  {
    int next = 0;
    File [] files = _root.listFiles();
    for (int i=0; i<files.length; i++)
    {
      String name = files[i].getName();
      if (name.length() <= prefix.length()+suffix.length() || !name.startsWith(prefix) || !name.endsWith(suffix))
        continue;
      try
      {
        int n = Integer.parseInt(name.substring(prefix.length(),name.length()-suffix.length()));
        if (n >= next)
          next = n+1;
      }
      catch (NumberFormatException e)
      {
        // not a numbered entry
      }
    }
    return next;
  }

  protected File getNumberedLeaf(String prefix,int index)
  {
    File leaf = new File(_root,prefix+index);
    if (leaf.exists())
      return leaf;
    else
      return null;
  }

  protected void deleteNumberedLeaf(String prefix,int index)
  {
    File leaf = new File(_root,prefix+index);
    if (leaf.exists())
      leaf.delete();
  }
}
