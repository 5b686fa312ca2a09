/*
 * Archive level for one test, whose BC0, BC1 and further subdirectories each become an
 * ArchivedBCDiskImpl wrapping that directory.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;

import java.io.File;

public class ArchivedTestDiskImpl extends FilesystemNode implements ArchivedTest
{
  public ArchivedTestDiskImpl(File root)
  {
    super(root);
  }

  /**
   * Counts every subdirectory of the root, including ones not named with the BC prefix.
   */
  public int getNumberBCs()
  {
    return getNumberSubnodes();
  }

  public ArchivedBC createBC()
  {
    File root = createSubnode();
    return new ArchivedBCDiskImpl(root);
  }

  public ArchivedBC getBC(int index)
  {
    // The existence check runs first because building the wrapper would otherwise create the
    // directory with mkdirs.
    File bc_root = getSubnode(index);
    if (bc_root == null)
      return null;
    return new ArchivedBCDiskImpl(bc_root);
  }

  public void deleteBC(int index)
  {
    deleteSubnode(index);
  }

  protected String getSubnodePrefix()
  {
    return "BC";
  }
}
