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
   * An existing non-directory root is rejected; a missing root is made with mkdir, which needs the
   * parent to exist.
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
      _root.mkdir();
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
    // Start at the count and step up to the first free name: after deleting VU0 from VU0..VU2 the
    // count is 2, so VU3 is made.
    int num = getNumberSubnodes();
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
    int num = getNumberNumberedLeaves(prefix);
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
