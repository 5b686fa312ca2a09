/*
 * Client-side proxy for IAgentApplication that forwards each interface call over Java RMI through
 * the RemoteRef held by RemoteStub. Every method packs its arguments into an Object array, boxing
 * primitives, and passes it to ref.invoke with a reflective Method and a fixed long hash
 * representing that method, then casts the returned Object to the declared type. The Method
 * objects are resolved once, in the static initializer, from IAgentApplication, so the class
 * cannot load unless every looked-up signature exists there. Unchecked and declared exceptions
 * pass through, and any other checked exception is wrapped in UnexpectedException.
 */
package com.dalvinia.agent;

import com.dalvinia.filing.SimpleFilePath;

import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Collection;

public final class AgentApplication_Stub extends RemoteStub implements IAgentApplication {

  /**
   * The reference carries the connection to the remote object; every call goes through the
   * inherited ref field, so the stub keeps no other per-instance state.
   */
  public AgentApplication_Stub(final RemoteRef ref) {
    super(ref);
  }

  /**
   * Checks whether a proposed output location on the remote jvm is writable.
   *
   * @param file the file to check.
   * @return true only if the file is writable.
   * @throws SecurityException if the file's write permission is false.
   * @throws RemoteException   on network or comm error.
   */
  public boolean checkWrite(final SimpleFilePath file) throws SecurityException, RemoteException {
    // The Boolean returned by invoke is unboxed here; SecurityException needs no catch clause of
    // its own because, as a RuntimeException, it leaves through the first handler unchanged.
    try {
      return ((Boolean) ref.invoke(this, methodCheckWrite, new Object[]{file},
        3785071614160977667L)).booleanValue();
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      // UnexpectedException extends RemoteException, so wrapping keeps the throws clause valid
      // while keeping the original exception as the cause.
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Gets diagnostic informations about this agent, for supporting remote diagnostics.
   */
  public com.dalvinia.blockdata.DataBlock collectDiagnosticLog(final int num_passes) throws java.io.IOException {
    try {
      // The int is boxed into an Integer because invoke takes an Object array; the Method was
      // looked up with int.class, so its parameter list still names the primitive type.
      return (com.dalvinia.blockdata.DataBlock) ref.invoke(this, methodCollectDiagnosticLog, new Object[]{
        new Integer(num_passes)}, 3420612843268693380L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Deletes files at the specified locations.
   */
  public void deleteFiles(final Collection paths) throws java.io.IOException {
    try {
      // With a void return type the result of invoke is ignored; failures still surface only as
      // exceptions.
      ref.invoke(this, methodDeleteFiles, new Object[]{
        paths}, -6789265951003623697L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Allows a remote machine to download files from this machine.
   */
  public com.dalvinia.filing.SerializableFile downloadFile(final com.dalvinia.filing.IFilePath file) throws java.io.IOException {
    try {
      return (com.dalvinia.filing.SerializableFile) ref.invoke(this, methodDownloadFile, new Object[]{
        file}, 2948077910854975934L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Filters out files in this collection that already exist on the remote machine.
   */
  public Collection filterOutAvailableCopies(final Collection desired) throws java.io.IOException {
    try {
      return (java.util.Collection) ref.invoke(this, methodFilterOutAvailableCopies, new Object[]{
        desired}, 2406493335462478326L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  public Collection getInfoWithChildren(final Collection roots, final FilenameFilter file_name_filter) throws java.io.IOException {
    try {
      // Arguments go into the array in the same order as the parameter classes given for this
      // Method in the static initializer; swapping them would mismatch the remote signature.
      return (java.util.Collection) ref.invoke(this, methodGetInfoWithChildren, new Object[]{
        roots, file_name_filter}, 4761315223151573262L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Returns the version identifier for this machine.
   */
  public String getVersion() throws java.rmi.RemoteException {
    try {
      // Methods without parameters pass null rather than an empty array as the argument list.
      return (String) ref.invoke(this, methodGetVersion, null, -8081107751519807347L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.rmi.RemoteException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Returns the properties of the remote jvm.
   */
  public java.util.Properties getVmProperties() throws java.rmi.RemoteException {
    try {
      return (java.util.Properties) ref.invoke(this, methodGetVmProperties, null, -1259920761701890045L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.rmi.RemoteException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Asks the remote agent whether it is idle.
   */
  public boolean isIdle() throws java.rmi.RemoteException {
    try {
      // The cast requires invoke to return a Boolean; any other result type raises
      // ClassCastException here, which leaves through the RuntimeException handler.
      return ((Boolean) ref.invoke(this, methodIsIdle, null, -1855682972908676392L)).booleanValue();
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.rmi.RemoteException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Provides all available files in a specified location.
   */
  public java.util.Collection listAvailableFilesIn(final com.dalvinia.filing.SimpleFilePath location, final java.io.FilenameFilter filter) throws IOException {
    try {
      return (java.util.Collection) ref.invoke(this, methodListAvailableFilesIn, new Object[]{
        location, filter}, -6870221517542803948L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final IOException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  public void out(final String message) throws RemoteException {
    // The message is sent as the only argument; nothing comes back, so a successful return only
    // means the remote call completed without an exception.
    try {
      ref.invoke(this, methodOut, new Object[]{
        message}, 3660143162707503613L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final RemoteException e) {
      throw e;
    } catch (final Exception e) {
      throw new UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Asks the remote jvm to reset its diagnostic log.
   *
   * @param log_id identifier of the log to reset.
   * @return True only if the log was reset.
   * @throws java.io.IOException on a comm error.
   */
  public boolean resetDiagnosticLog(final long log_id) throws java.io.IOException {
    try {
      // The log identifier is boxed into a Long for the argument array; it is unrelated to the
      // trailing long constant, which represents the method being called.
      return ((Boolean) ref.invoke(this, methodResetDiagnosticLog, new Object[]{
        new Long(log_id)}, -1832941181366189480L)).booleanValue();
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Allows a remote machine to deposit a file into this machine.
   */
  public void sendFile(final com.dalvinia.filing.SerializableFile file) throws java.io.IOException {
    try {
      ref.invoke(this, methodSendFile, new Object[]{
        file}, -3651899137882575899L);
    } catch (final RuntimeException e) {
      throw e;
    } catch (final java.io.IOException e) {
      throw e;
    } catch (final java.lang.Exception e) {
      throw new java.rmi.UnexpectedException("undeclared checked exception", e);
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError so it can be thrown from the static
   * initializer, which may not throw checked exceptions; the original message is kept but the
   * exception itself is not chained.
   */
  static java.lang.Class loadClass(final java.lang.String name) {
    try {
      return java.lang.Class.forName(name);
    } catch (final java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Each Method field is assigned once by the static initializer and shared by every stub
   * instance; invoke uses it to tell which interface method is being called.
   */
  private static java.lang.reflect.Method methodCheckWrite;

  private static java.lang.reflect.Method methodCollectDiagnosticLog;

  private static java.lang.reflect.Method methodDeleteFiles;

  private static java.lang.reflect.Method methodDownloadFile;

  private static java.lang.reflect.Method methodFilterOutAvailableCopies;

  private static java.lang.reflect.Method methodGetInfoWithChildren;

  private static java.lang.reflect.Method methodGetVersion;

  private static java.lang.reflect.Method methodGetVmProperties;

  private static java.lang.reflect.Method methodIsIdle;

  private static java.lang.reflect.Method methodListAvailableFilesIn;

  private static java.lang.reflect.Method methodOut;

  private static java.lang.reflect.Method methodResetDiagnosticLog;

  private static java.lang.reflect.Method methodSendFile;

  /**
   * Class caches filled lazily by the static initializer: each is null until first needed, then
   * loaded by name and reused, so IAgentApplication is loaded once although it is looked up for
   * all thirteen methods.
   */
  static java.lang.Class classIAgentApplication;

  static java.lang.Class classSimpleFilePath;

  static java.lang.Class classCollection;

  static java.lang.Class classIFilePath;

  static java.lang.Class classFilenameFilter;

  static java.lang.Class classString;

  static java.lang.Class classSerializableFile;

  static {
    try {
      // The parameter classes must match the erased parameter types of the interface method
      // exactly; for example deleteFiles declares Collection<? extends IFilePath>, which erases to
      // Collection, so looking it up with the Collection class succeeds.
      methodCheckWrite = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("checkWrite", new java.lang.Class[]{classSimpleFilePath != null ? classSimpleFilePath : (classSimpleFilePath = loadClass("com.dalvinia.filing.SimpleFilePath"))});
      // Primitive parameters use int.class and long.class directly, since these need no loading by
      // name.
      methodCollectDiagnosticLog = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("collectDiagnosticLog", new java.lang.Class[]{int.class});
      methodDeleteFiles = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("deleteFiles", new java.lang.Class[]{classCollection != null ? classCollection : (classCollection = loadClass("java.util.Collection"))});
      methodDownloadFile = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("downloadFile", new java.lang.Class[]{classIFilePath != null ? classIFilePath : (classIFilePath = loadClass("com.dalvinia.filing.IFilePath"))});
      methodFilterOutAvailableCopies = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("filterOutAvailableCopies", new java.lang.Class[]{classCollection != null ? classCollection : (classCollection = loadClass("java.util.Collection"))});
      methodGetInfoWithChildren = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("getInfoWithChildren", new java.lang.Class[]{classCollection != null ? classCollection : (classCollection = loadClass("java.util.Collection")), classFilenameFilter != null ? classFilenameFilter : (classFilenameFilter = loadClass("java.io.FilenameFilter"))});
      // An empty Class array selects the method with no parameters.
      methodGetVersion = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("getVersion", new java.lang.Class[]{});
      methodGetVmProperties = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("getVmProperties", new java.lang.Class[]{});
      methodIsIdle = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("isIdle", new java.lang.Class[]{});
      methodListAvailableFilesIn = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("listAvailableFilesIn", new java.lang.Class[]{classSimpleFilePath != null ? classSimpleFilePath : (classSimpleFilePath = loadClass("com.dalvinia.filing.SimpleFilePath")), classFilenameFilter != null ? classFilenameFilter : (classFilenameFilter = loadClass("java.io.FilenameFilter"))});
      methodOut = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("out", new java.lang.Class[]{classString != null ? classString : (classString = loadClass("java.lang.String"))});
      methodResetDiagnosticLog = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("resetDiagnosticLog", new java.lang.Class[]{long.class});
      methodSendFile = (classIAgentApplication != null ? classIAgentApplication : (classIAgentApplication = loadClass("com.dalvinia.agent.IAgentApplication"))).getMethod("sendFile", new java.lang.Class[]{classSerializableFile != null ? classSerializableFile : (classSerializableFile = loadClass("com.dalvinia.filing.SerializableFile"))});
    } catch (final java.lang.NoSuchMethodException e) {
      // A missing method surfaces as an Error during class initialization, so later attempts to
      // use this class fail with NoClassDefFoundError rather than at call time; the message of the
      // NoSuchMethodException is not carried over.
      throw new java.lang.NoSuchMethodError("stub class initialization failed");
    }
  }

  /**
   * Version number for the serialized form of the stub, which RemoteStub makes Serializable; stubs
   * serialized with a different value fail to deserialize.
   */
  private static final long serialVersionUID = 2L;

}
