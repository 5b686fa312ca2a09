package com.dalvinia.agent;

import com.aldelix.util.DebugProperties;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;

import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

/**
 * Remote interface to an agent application.
 */
public interface IAgentApplication extends Remote {

  public static final String RMI_ID = "PeltaNorAgentApplication";
  public static final boolean _debug_sendFile = DebugProperties.getDebugState("AgentApplication.sendFile");

  /**
   * Deposits a file into this jvm.
   */
  public void sendFile(final SerializableFile file) throws java.io.IOException;

  /**
   * Validates a proposed output location on this jvm.
   *
   * @param location the file to check.
   * @return true only if the file is writable.
   * @throws SecurityException if the file's write permission is false.
   * @throws RemoteException   on network or comm error.
   */
  public boolean checkWrite(SimpleFilePath location) throws SecurityException, RemoteException;

  /**
   * Provides all available files in a specified location.
   */
  public Collection<FileMetaInfo> listAvailableFilesIn(final SimpleFilePath location, final FilenameFilter filter) throws IOException;

  /**
   * Filters out files in this collection that already exist locally.
   */
  public Collection<FileMetaInfo> filterOutAvailableCopies(final Collection<FileMetaInfo> desired_files) throws IOException;

  /**
   * Returns file info for the given files and their children, restricted by the given filter.
   */
  public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> desired_files, FilenameFilter filter) throws IOException;

  /**
   * Deletes files at the specified locations.
   */
  public void deleteFiles(Collection<? extends IFilePath> victims) throws IOException;

  /**
   * Returns the version identifier for this machine.
   */
  public String getVersion() throws RemoteException;

  /**
   * Returns true if this agent is idle.
   */
  public boolean isIdle() throws RemoteException;

  /**
   * Sends text to this jvm's output.
   */
  public void out(final String text) throws RemoteException;

  /**
   * Allows a remote machine to download files from this machine.
   */
  public SerializableFile downloadFile(final IFilePath file) throws IOException;

  /**
   * Allows the external jvm to reset its diagnostic log.
   *
   * @param log_id identifier of the log to reset.
   * @return True only if the log was reset.
   * @throws java.io.IOException on a comm error.
   */
  public boolean resetDiagnosticLog(long log_id) throws java.io.IOException;

  /**
   * Gets diagnostic informations about this agent, for supporting remote diagnostics.
   */
  public DataBlock collectDiagnosticLog(int num_passes) throws java.io.IOException;

  public Properties getVmProperties() throws RemoteException;
}
