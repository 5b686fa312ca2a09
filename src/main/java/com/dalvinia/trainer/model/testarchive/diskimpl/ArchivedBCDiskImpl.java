/*
 * Archive level that holds virtual users as subdirectories VU0, VU1 and so on. Each create, get
 * and delete call maps an index to the name "VU" + index.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;

import java.io.File;

public class ArchivedBCDiskImpl extends FilesystemNode implements ArchivedBC
{
  public ArchivedBCDiskImpl(File root)
  {
    super(root);
  }

  public int getNumberVUs()
  {
    return getNumberSubnodes();
  }

  public ArchivedVU createVU()
  {
    File vu_root = createSubnode();
    return new ArchivedUVDiskImpl(vu_root);
  }

  /**
   * Indices can have gaps: after deleteVU(1) on VU0..VU2 the count is 2, but getVU(1) returns
   * null.
   */
  public ArchivedVU getVU(int index)
  {
    File vu_root = getSubnode(index);
    if (vu_root == null)
      return null;
    return new ArchivedUVDiskImpl(vu_root);
  }

  public void deleteVU(int index)
  {
    deleteSubnode(index);
  }

  protected String getSubnodePrefix()
  {
    return "VU";
  }
}
