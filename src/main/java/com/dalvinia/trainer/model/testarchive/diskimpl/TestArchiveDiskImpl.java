/*
 * Top of the disk archive. The root directory is made with mkdirs if it is missing and rejected if
 * it is a plain file. It holds tests in T0, T1 and so on, each wrapped as an ArchivedTestDiskImpl.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.TestArchive;

import java.io.File;

public class TestArchiveDiskImpl extends FilesystemNode implements TestArchive
{
  public TestArchiveDiskImpl(File root)
  {
    super(root);
  }

  public int getNumberTests()
  {
    return getNumberSubnodes();
  }

  public ArchivedTest createTest()
  {
    File test_root = createSubnode();
    return new ArchivedTestDiskImpl(test_root);
  }

  public ArchivedTest getTest(int index)
  {
    // Null when T<index> does not exist; the check comes first because the wrapper's constructor
    // would otherwise create the directory.
    File test_root = getSubnode(index);
    if (test_root != null)
      return new ArchivedTestDiskImpl(test_root);
    
    return null;
  }

  public void deleteTest(int index)
  {
    deleteSubnode(index);
  }

  /**
   * Removes the whole root directory and everything below it.
   */
  public void delete()
  {
    deleteAllNodes();
  }

  protected String getSubnodePrefix()
  {
    return "T";
  }

}
