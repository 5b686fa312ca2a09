/*
 * Virtual-user level whose repeats live in subdirectories R0, R1 and so on, each wrapped as an
 * ArchivedUVRepeatDiskImpl.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.ArchivedVURepeat;

import java.io.File;

public class ArchivedUVDiskImpl extends FilesystemNode implements ArchivedVU
{
  public ArchivedUVDiskImpl(File root)
  {
    super(root);
  }

  public int getNumberVURepeats()
  {
    return getNumberSubnodes();
  }

  /**
   * The new repeat gets the first free number at or above both the subdirectory count and one past
   * the highest R number, so deleting R0 from R0..R2 yields R3.
   */
  public ArchivedVURepeat createVURepeat()
  {
    File repeat_root = createSubnode();
    return new ArchivedUVRepeatDiskImpl(repeat_root);
  }

  public ArchivedVURepeat getVURepeat(int index)
  {
    File repeat_root = getSubnode(index);
    if (repeat_root == null)
      return null;
    
    return new ArchivedUVRepeatDiskImpl(repeat_root);
  }

  public void deleteVURepeat(int index)
  {
    deleteSubnode(index);
  }

  protected String getSubnodePrefix()
  {
    return "R";
  }

}
