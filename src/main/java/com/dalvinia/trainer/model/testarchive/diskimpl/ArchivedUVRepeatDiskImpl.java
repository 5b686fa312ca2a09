/*
 * Leaf level of the archive: one repeat directory holding numbered transaction files and a log
 * file.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.model.testarchive.ArchivedVURepeat;

import java.io.File;

public class ArchivedUVRepeatDiskImpl extends FilesystemNode implements ArchivedVURepeat
{
  public ArchivedUVRepeatDiskImpl(File root)
  {
    super(root);
  }

  public int getNumberTransacations()
  {
    return 0;
  }

  /**
   * Creates an empty file T<n>.txt with the next free number, for example T2.txt when T0.txt and
   * T1.txt exist. Returns null if creating the file fails.
   */
  public File createTransaction()
  {
    return createNumberedLeaf("T",".txt");
  }

  public HttpTransaction getTransaction(int index)
  {
    return null;
  }

  public void removeTransaction(int index)
  {
  }

  /**
   * Only builds the path; log.txt is not created here.
   */
  public File getLogfile()
  {
    return new File(_root,"log.txt");
  }

  protected String getSubnodePrefix()
  {
    return null;
  }

}
