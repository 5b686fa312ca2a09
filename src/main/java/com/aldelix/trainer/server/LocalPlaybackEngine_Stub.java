/*
 * Forwards each iPlaybackEngine call made in this process to a remote engine through Java RMI. The
 * static block runs once, when the class initializes. It resolves one reflective Method per
 * interface operation and caches the Class objects those lookups need, and the instance methods
 * only read these shared fields afterwards. Each call boxes its primitive arguments into an Object
 * array, or passes null when there are none, and hands that array, the cached Method and a fixed
 * operation hash to RemoteRef.invoke. The returned Object is cast or unboxed to the declared
 * return type. The catch clauses pass declared exceptions through and wrap every other checked
 * exception.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.util.Duration;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Client-side proxy for iPlaybackEngine. Every method packs its arguments into an Object array and
 * forwards them through the RemoteRef held by RemoteStub. It casts the result back to the declared
 * type and lets through only the exceptions the interface declares.
 */
public final class LocalPlaybackEngine_Stub extends RemoteStub implements iPlaybackEngine, Remote
{
    /**
     * The stub is serializable and travels between processes, so both sides must agree on this
     * value. Changing it makes stubs written with the other value fail to deserialize.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Each field holds the interface Method for one remote operation and is set once in the static
     * block below. The numeric suffix keeps overloads apart, such as the two addUsers,
     * applyUserContextPlayMode and sendFile forms.
     */
    private static Method $method_addUsers_0;
    /**
     * Holds the Method for addUsers(int[], long). Only the array overload of addUsers uses it; the
     * three-argument form uses the field above.
     */
    private static Method $method_addUsers_1;
    /**
     * Holds the Method for applyUserContextPlayMode(int). The PlayMode overload reads the next
     * field instead, so the two must not be swapped.
     */
    private static Method $method_applyUserContextPlayMode_2;
    private static Method $method_applyUserContextPlayMode_3;
    /**
     * Backs collectDiagnosticLog, one of the methods whose declared checked exception is
     * IOException rather than RemoteException alone.
     */
    private static Method $method_collectDiagnosticLog_4;
    private static Method $method_downloadFile_5;
    private static Method $method_filterOutAvailableFiles_6;
    private static Method $method_getActiveTestDescription_7;
    private static Method $method_getIdleTerminationDuration_8;
    private static Method $method_getName_9;
    private static Method $method_getRealBrowserRemainingCapacity_10;
    private static Method $method_getRemainingCapacity_11;
    private static Method $method_getStatus_12;
    private static Method $method_getSupportedBrowsers_13;
    private static Method $method_initializeUploadManager_14;
    private static Method $method_isIdleTerminationEnabled_15;
    private static Method $method_receiveCommand_16;
    private static Method $method_resetDiagnosticLog_17;
    /**
     * Holds the Method for sendFile(SerializableFile). The byte[] and String form reads the next
     * field.
     */
    private static Method $method_sendFile_18;
    private static Method $method_sendFile_19;
    private static Method $method_setIdleTermination_20;
    private static Method $method_setLiveDataConfiguration_21;
    private static Method $method_setMaximumCapacity_22;
    private static Method $method_setName_23;
    private static Method $method_setTestConfiguration_24;
    private static Method $method_start_25;
    private static Method $method_stop_26;
    private static Method $method_stopTest_27;
    /**
     * This field and the next back the only two methods here that declare InterruptedException,
     * and each of those methods keeps an extra catch clause for it.
     */
    private static Method $method_waitForNextLiveSamples_28;
    private static Method $method_waitForNextTestSamples_29;
    /**
     * Class objects cached by the static block so that each class is loaded at most once while the
     * Method fields are built.
     */
    static Class iPlaybackEngineClass;
    /**
     * Holds the Class for int[], loaded from its JVM name. Only the addUsers(int[], long) lookup
     * needs it.
     */
    static Class intArrayClass;
    /**
     * Loaded only for the PlayMode overload of applyUserContextPlayMode.
     */
    static Class playModeClass;
    static Class iFilePathClass;
    /**
     * Shared by the filterOutAvailableFiles and setLiveDataConfiguration lookups. The first lookup
     * loads it, so the second finds it already set and skips loadClass.
     */
    static Class collectionClass;
    static Class uploadFileManagerClass;
    /**
     * Holds the Class for Object[], used only for the receiveCommand lookup.
     */
    static Class objectArrayClass;
    static Class serializableFileClass;
    /**
     * Holds the Class for byte[], loaded from the JVM name "[B", for the sendFile(byte[], String)
     * lookup.
     */
    static Class byteArrayClass;
    /**
     * The sendFile(byte[], String) lookup loads this field first. The later setName and stopTest
     * lookups reuse it without loading String again.
     */
    static Class stringClass;
    /**
     * Used only for the second parameter of setIdleTermination. The first parameter is a primitive
     * boolean, which is matched with Boolean.TYPE and needs no cached Class.
     */
    static Class durationClass;
    static Class preparedObjectSerializerClass;
    /**
     * Set only by the waitForNextLiveSamples lookup.
     */
    static Class uuidClass;
    
    static {
        // All lookups share one try block, so the first lookup that throws skips every later one.
        // Initialization then fails, so no stub method can run while any Method field is still
        // unset.
        try {
            // Each lookup fetches the interface Method whose parameter types match the overload
            // named in the field. The "x != null ? x : (x = loadClass(...))" form loads each Class
            // once and reuses it for the lookups that follow.
            LocalPlaybackEngine_Stub.$method_addUsers_0 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("addUsers", Integer.TYPE, Integer.TYPE, Long.TYPE);
            // "[I" is the JVM name of int[], so this picks the addUsers(int[], long) overload
            // rather than the one above.
            LocalPlaybackEngine_Stub.$method_addUsers_1 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("addUsers", ((LocalPlaybackEngine_Stub.intArrayClass != null) ? LocalPlaybackEngine_Stub.intArrayClass : (LocalPlaybackEngine_Stub.intArrayClass = loadClass("[I"))), Long.TYPE);
            // Integer.TYPE is the Class of the primitive int. This therefore matches
            // applyUserContextPlayMode(int) and would not match a method taking Integer.
            LocalPlaybackEngine_Stub.$method_applyUserContextPlayMode_2 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("applyUserContextPlayMode", Integer.TYPE);
            // Selects the PlayMode overload, and this is the first and only place playModeClass is
            // loaded.
            LocalPlaybackEngine_Stub.$method_applyUserContextPlayMode_3 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("applyUserContextPlayMode", ((LocalPlaybackEngine_Stub.playModeClass != null) ? LocalPlaybackEngine_Stub.playModeClass : (LocalPlaybackEngine_Stub.playModeClass = loadClass("com.dalvinia.net.http.PlayMode"))));
            // collectDiagnosticLog is matched by a single primitive int parameter.
            LocalPlaybackEngine_Stub.$method_collectDiagnosticLog_4 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("collectDiagnosticLog", Integer.TYPE);
            // getMethod compares declared parameter types exactly, so the IFilePath type itself
            // must be given here. A class implementing IFilePath would not match.
            LocalPlaybackEngine_Stub.$method_downloadFile_5 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("downloadFile", ((LocalPlaybackEngine_Stub.iFilePathClass != null) ? LocalPlaybackEngine_Stub.iFilePathClass : (LocalPlaybackEngine_Stub.iFilePathClass = loadClass("com.dalvinia.filing.IFilePath"))));
            // This is the first use of collectionClass. getMethod matches on erased types, so a
            // Collection parameter with any type argument still resolves through the raw
            // Collection class.
            LocalPlaybackEngine_Stub.$method_filterOutAvailableFiles_6 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("filterOutAvailableFiles", ((LocalPlaybackEngine_Stub.collectionClass != null) ? LocalPlaybackEngine_Stub.collectionClass : (LocalPlaybackEngine_Stub.collectionClass = loadClass("java.util.Collection"))));
            // An empty Class array selects the no-argument form of the method.
            LocalPlaybackEngine_Stub.$method_getActiveTestDescription_7 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getActiveTestDescription", (Class<?>[])new Class[0]);
            LocalPlaybackEngine_Stub.$method_getIdleTerminationDuration_8 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getIdleTerminationDuration", (Class<?>[])new Class[0]);
            LocalPlaybackEngine_Stub.$method_getName_9 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getName", (Class<?>[])new Class[0]);
            // getRealBrowserRemainingCapacity and getRemainingCapacity are separate no-argument
            // methods, and each has its own Method field and its own operation hash.
            LocalPlaybackEngine_Stub.$method_getRealBrowserRemainingCapacity_10 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getRealBrowserRemainingCapacity", (Class<?>[])new Class[0]);
            LocalPlaybackEngine_Stub.$method_getRemainingCapacity_11 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getRemainingCapacity", (Class<?>[])new Class[0]);
            LocalPlaybackEngine_Stub.$method_getStatus_12 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getStatus", (Class<?>[])new Class[0]);
            LocalPlaybackEngine_Stub.$method_getSupportedBrowsers_13 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getSupportedBrowsers", (Class<?>[])new Class[0]);
            // initializeUploadManager is matched by its declared UploadFileManager parameter type.
            // This is the only lookup that loads that class.
            LocalPlaybackEngine_Stub.$method_initializeUploadManager_14 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("initializeUploadManager", ((LocalPlaybackEngine_Stub.uploadFileManagerClass != null) ? LocalPlaybackEngine_Stub.uploadFileManagerClass : (LocalPlaybackEngine_Stub.uploadFileManagerClass = loadClass("com.dalvinia.filing.UploadFileManager"))));
            LocalPlaybackEngine_Stub.$method_isIdleTerminationEnabled_15 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("isIdleTerminationEnabled", (Class<?>[])new Class[0]);
            // "[Ljava.lang.Object;" names Object[], matching the single array parameter of
            // receiveCommand.
            LocalPlaybackEngine_Stub.$method_receiveCommand_16 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("receiveCommand", ((LocalPlaybackEngine_Stub.objectArrayClass != null) ? LocalPlaybackEngine_Stub.objectArrayClass : (LocalPlaybackEngine_Stub.objectArrayClass = loadClass("[Ljava.lang.Object;"))));
            // Long.TYPE selects the primitive long parameter of resetDiagnosticLog.
            LocalPlaybackEngine_Stub.$method_resetDiagnosticLog_17 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("resetDiagnosticLog", Long.TYPE);
            // This is the first and only use of serializableFileClass, and it keeps this overload
            // apart from the byte[] form that follows.
            LocalPlaybackEngine_Stub.$method_sendFile_18 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("sendFile", ((LocalPlaybackEngine_Stub.serializableFileClass != null) ? LocalPlaybackEngine_Stub.serializableFileClass : (LocalPlaybackEngine_Stub.serializableFileClass = loadClass("com.dalvinia.filing.SerializableFile"))));
            // Lookup for sendFile(byte[], String). It must stay distinct from the
            // sendFile(SerializableFile) lookup above, because each overload has its own Method
            // and hash.
            LocalPlaybackEngine_Stub.$method_sendFile_19 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("sendFile", ((LocalPlaybackEngine_Stub.byteArrayClass != null) ? LocalPlaybackEngine_Stub.byteArrayClass : (LocalPlaybackEngine_Stub.byteArrayClass = loadClass("[B"))), ((LocalPlaybackEngine_Stub.stringClass != null) ? LocalPlaybackEngine_Stub.stringClass : (LocalPlaybackEngine_Stub.stringClass = loadClass("java.lang.String"))));
            // getMethod matches parameters in order: boolean first, then Duration.
            // setIdleTermination packs its argument array in that same order.
            LocalPlaybackEngine_Stub.$method_setIdleTermination_20 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setIdleTermination", Boolean.TYPE, ((LocalPlaybackEngine_Stub.durationClass != null) ? LocalPlaybackEngine_Stub.durationClass : (LocalPlaybackEngine_Stub.durationClass = loadClass("com.dalvinia.util.Duration"))));
            // Reuses the collectionClass loaded for filterOutAvailableFiles, followed by a
            // primitive int for the second parameter.
            LocalPlaybackEngine_Stub.$method_setLiveDataConfiguration_21 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setLiveDataConfiguration", ((LocalPlaybackEngine_Stub.collectionClass != null) ? LocalPlaybackEngine_Stub.collectionClass : (LocalPlaybackEngine_Stub.collectionClass = loadClass("java.util.Collection"))), Integer.TYPE);
            LocalPlaybackEngine_Stub.$method_setMaximumCapacity_22 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setMaximumCapacity", Integer.TYPE);
            LocalPlaybackEngine_Stub.$method_setName_23 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setName", ((LocalPlaybackEngine_Stub.stringClass != null) ? LocalPlaybackEngine_Stub.stringClass : (LocalPlaybackEngine_Stub.stringClass = loadClass("java.lang.String"))));
            // setTestConfiguration takes one PreparedObjectSerializer, which is sent to the engine
            // as the call's single argument.
            LocalPlaybackEngine_Stub.$method_setTestConfiguration_24 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setTestConfiguration", ((LocalPlaybackEngine_Stub.preparedObjectSerializerClass != null) ? LocalPlaybackEngine_Stub.preparedObjectSerializerClass : (LocalPlaybackEngine_Stub.preparedObjectSerializerClass = loadClass("com.dalvinia.filing.PreparedObjectSerializer"))));
            LocalPlaybackEngine_Stub.$method_start_25 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("start", (Class<?>[])new Class[0]);
            LocalPlaybackEngine_Stub.$method_stop_26 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("stop", (Class<?>[])new Class[0]);
            // stopTest(String) reuses the stringClass already loaded for sendFile and setName.
            LocalPlaybackEngine_Stub.$method_stopTest_27 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("stopTest", ((LocalPlaybackEngine_Stub.stringClass != null) ? LocalPlaybackEngine_Stub.stringClass : (LocalPlaybackEngine_Stub.stringClass = loadClass("java.lang.String"))));
            LocalPlaybackEngine_Stub.$method_waitForNextLiveSamples_28 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("waitForNextLiveSamples", ((LocalPlaybackEngine_Stub.uuidClass != null) ? LocalPlaybackEngine_Stub.uuidClass : (LocalPlaybackEngine_Stub.uuidClass = loadClass("java.util.UUID"))));
            // This is the last lookup. Static initialization finishes before any constructor can
            // run, so every Method field is set before the first stub instance exists.
            LocalPlaybackEngine_Stub.$method_waitForNextTestSamples_29 = ((LocalPlaybackEngine_Stub.iPlaybackEngineClass != null) ? LocalPlaybackEngine_Stub.iPlaybackEngineClass : (LocalPlaybackEngine_Stub.iPlaybackEngineClass = loadClass("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("waitForNextTestSamples", (Class<?>[])new Class[0]);
        }
        catch (NoSuchMethodException e) {
            // NoSuchMethodException means the loaded iPlaybackEngine lacks one of the signatures
            // above. Throwing an Error fails class initialization, so the stub cannot be used at
            // all, and later attempts to use the class get NoClassDefFoundError.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
    
    /**
     * All remote calls go through this reference; the stub keeps no other per-instance state.
     */
    public LocalPlaybackEngine_Stub(final RemoteRef remoteRef) {
        // RemoteStub keeps the reference in the inherited ref field, which every method below
        // reads.
        super(remoteRef);
    }
    
    /**
     * Forwards three values and unboxes the Integer result. For addUsers(4, 1, 500L) the array
     * sent is {Integer 4, Integer 1, Long 500}, in the same order as the types given to the
     * $method_addUsers_0 lookup.
     */
    @Override
    public int addUsers(final int count, final int index, final long time) throws RemoteException {
        // The (int) cast unboxes an Integer. If the engine returns any other type, it throws
        // ClassCastException, which the RuntimeException clause passes on.
        try {
            // The long argument is the operation hash that the remote side uses to select the
            // method, and it is paired with $method_addUsers_0. If the addUsers(int, int, long)
            // signature changes, this value and the getMethod lookup in the static block must
            // change together, or the remote side will not match the call.
            return (int)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_addUsers_0, new Object[] { new Integer(count), new Integer(index), new Long(time) }, 2492103715528750721L);
        }
        catch (RuntimeException e) {
            // RuntimeException is caught first so it passes through unwrapped; otherwise the final
            // Exception clause would turn it into an UnexpectedException. Every method below
            // repeats the same clause order.
            throw e;
        }
        catch (RemoteException e) {
            // RemoteException is declared by the interface, so it reaches the caller unchanged.
            throw e;
        }
        catch (Exception e) {
            // Any checked exception the interface does not declare is wrapped here. Callers
            // therefore only see RemoteException, a RuntimeException, an Error (never caught) or
            // this UnexpectedException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * This is the array overload: the whole counts array and the boxed time travel together in one
     * call.
     */
    @Override
    public int[] addUsers(final int[] counts, final long time) throws RemoteException {
        // A null counts array is sent as null. A null result is returned as null, because a cast
        // to int[] does no unboxing.
        try {
            // The array is serialized with the call, so the caller's counts array does not see
            // changes the engine makes to it; only the returned array carries results back.
            return (int[])this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_addUsers_1, new Object[] { counts, new Long(time) }, -2732288111201174151L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            // Reached only for a checked exception that is neither a RemoteException nor a
            // RuntimeException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The mode is boxed before sending, so mode 2 goes out as the array {Integer 2}.
     */
    @Override
    public void applyUserContextPlayMode(final int mode) throws RemoteException {
        try {
            // This method returns void, so the Object that invoke returns is discarded.
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_applyUserContextPlayMode_2, new Object[] { new Integer(mode) }, 5686463722762575656L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The PlayMode is serialized and sent as the only argument. A null mode is sent as null,
     * because this method does not check it.
     */
    @Override
    public void applyUserContextPlayMode(final PlayMode mode) throws RemoteException {
        try {
            // The PlayMode overload has its own Method and hash, separate from the int form above.
            // Swapping the two would route the call to the wrong overload.
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_applyUserContextPlayMode_3, new Object[] { mode }, 8732855424409078392L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            // Same wrapping as in the other methods, so callers never receive a raw checked
            // exception that the interface does not declare.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the lookups in the static block
     * need no handler for it. A missing class then fails class initialization the same way a
     * missing method does. Class.forName resolves the name with this class's own loader.
     */
    static Class loadClass(final String name) {
        // Called only from the static block. The ternary at each call site checks the cache first,
        // so each Class field triggers at most one call here.
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // Only the message is carried over; the ClassNotFoundException is not attached as the
            // cause of the Error.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Returns the DataBlock the engine sends back for the boxed size. A size of 1024, for example,
     * goes out as {Integer 1024}.
     */
    @Override
    public DataBlock collectDiagnosticLog(final int size) throws IOException {
        try {
            // This method declares IOException, and RemoteException is a subclass of it. The
            // single IOException clause therefore rethrows both transport failures and I/O
            // failures reported by the engine.
            return (DataBlock)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_collectDiagnosticLog_4, new Object[] { new Integer(size) }, 3420612843268693380L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (IOException e) {
            // RemoteException extends IOException, so this one clause takes the place of the
            // separate RemoteException clause used in other methods.
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Declares both IOException and RemoteException, but only an IOException clause is needed,
     * because it catches both.
     */
    @Override
    public SerializableFile downloadFile(final IFilePath path) throws IOException, RemoteException {
        try {
            // The path is serialized to the engine and the SerializableFile result is cast here. A
            // null result stays null.
            return (SerializableFile)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_downloadFile_5, new Object[] { path }, 2948077910854975934L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The raw Collection is sent as the single argument. The result is cast to raw Collection, and
     * its element types are not checked here.
     */
    @Override
    public Collection filterOutAvailableFiles(final Collection files) throws RemoteException {
        try {
            return (Collection)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_filterOutAvailableFiles_6, new Object[] { files }, 3363445581988633623L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    @Override
    public TestConfigurationDescription getActiveTestDescription() throws RemoteException {
        try {
            // No-argument methods pass null instead of an empty argument array.
            return (TestConfigurationDescription)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getActiveTestDescription_7, (Object[])null, 239809888379245260L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Returns the Duration the engine sends back. A result of any other type fails the cast with
     * ClassCastException, which passes through as a RuntimeException.
     */
    @Override
    public Duration getIdleTerminationDuration() throws RemoteException {
        try {
            return (Duration)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getIdleTerminationDuration_8, (Object[])null, 63008482616550728L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Returns the engine's String result unchanged. A null result is returned as null.
     */
    @Override
    public String getName() throws RemoteException {
        try {
            return (String)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getName_9, (Object[])null, 6317137956467216454L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    @Override
    public int getRealBrowserRemainingCapacity() throws RemoteException {
        try {
            // The result arrives boxed as an Integer, and the cast unboxes it. A null result would
            // raise NullPointerException here rather than a RemoteException.
            return (int)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getRealBrowserRemainingCapacity_10, (Object[])null, 1774812606963351306L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Takes the same unboxing path as getRealBrowserRemainingCapacity: an Integer 12 from the
     * engine returns 12, while a null result throws NullPointerException.
     */
    @Override
    public int getRemainingCapacity() throws RemoteException {
        try {
            return (int)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getRemainingCapacity_11, (Object[])null, -6657695482927439079L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The EngineStatus is cast from the invoke result. A mismatched type surfaces as
     * ClassCastException.
     */
    @Override
    public EngineStatus getStatus() throws RemoteException {
        try {
            return (EngineStatus)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getStatus_12, (Object[])null, -2286474047353085314L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Returns a raw List, so the caller must cast each element to the type it expects.
     */
    @Override
    public List getSupportedBrowsers() throws RemoteException {
        try {
            return (List)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_getSupportedBrowsers_13, (Object[])null, 1463172679760975634L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends the UploadFileManager as the only argument. Like the other methods that declare
     * IOException, it needs no separate RemoteException clause.
     */
    @Override
    public void initializeUploadManager(final UploadFileManager manager) throws IOException, RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_initializeUploadManager_14, new Object[] { manager }, -2901662824620389825L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    @Override
    public boolean isIdleTerminationEnabled() throws RemoteException {
        try {
            // The result arrives boxed as a Boolean; a null result would raise
            // NullPointerException on unboxing.
            return (boolean)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_isIdleTerminationEnabled_15, (Object[])null, -7679744506902304686L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The command array is wrapped in a new one-element Object[], so invoke sends it as a single
     * argument instead of spreading its elements as separate arguments.
     */
    @Override
    public Object receiveCommand(final Object[] command) throws RemoteException {
        try {
            // The result is returned without a cast, so the caller must know which type each
            // command yields.
            return this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_receiveCommand_16, new Object[] { command }, -7074139533823481967L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends the boxed time and unboxes a Boolean result. A null result would throw
     * NullPointerException.
     */
    @Override
    public boolean resetDiagnosticLog(final long time) throws IOException {
        try {
            // The declared exception is IOException only; remote failures surface through the
            // IOException clause because RemoteException extends it.
            return (boolean)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_resetDiagnosticLog_17, new Object[] { new Long(time) }, -1832941181366189480L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Forwards the SerializableFile as its only argument, using the Method and hash of this
     * overload.
     */
    @Override
    public void sendFile(final SerializableFile file) throws IOException, RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_sendFile_18, new Object[] { file }, -3651899137882575899L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * FileNotFoundException is a subclass of IOException, so the IOException clause lets it reach
     * the caller with its own type intact.
     */
    @Override
    public void sendFile(final byte[] data, final String fileName) throws FileNotFoundException, IOException, RemoteException {
        try {
            // data and fileName are packed in parameter order, matching the byte[] then String
            // lookup for this overload.
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_sendFile_19, new Object[] { data, fileName }, -2947085578068456589L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends the flag and the duration in that order. A false flag with a Duration still sends both
     * values.
     */
    @Override
    public void setIdleTermination(final boolean enabled, final Duration duration) throws RemoteException {
        try {
            // The flag is boxed to one of the shared Boolean constants. The duration is serialized
            // as given, including null.
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_setIdleTermination_20, new Object[] { enabled ? Boolean.TRUE : Boolean.FALSE, duration }, 1962860730588382555L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Returns the int the engine reports. With an interval of 5, the arguments sent are
     * {configuration, Integer 5}.
     */
    @Override
    public int setLiveDataConfiguration(final Collection configuration, final int interval) throws RemoteException {
        try {
            // Both the collection and the boxed interval are serialized with the call, so later
            // changes to the caller's collection do not reach the engine.
            return (int)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_setLiveDataConfiguration_21, new Object[] { configuration, new Integer(interval) }, -8174245961364836950L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The capacity is boxed and sent as given; nothing here rejects zero or negative values.
     */
    @Override
    public void setMaximumCapacity(final int capacity) throws RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_setMaximumCapacity_22, new Object[] { new Integer(capacity) }, 8019907707766802169L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The name, including null, is sent as the single argument without any check here.
     */
    @Override
    public void setName(final String name) throws RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_setName_23, new Object[] { name }, 1344297395548290975L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends the serializer as the only argument and ignores the void result.
     */
    @Override
    public void setTestConfiguration(final PreparedObjectSerializer serializer) throws RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_setTestConfiguration_24, new Object[] { serializer }, -5227320356660348944L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * start and stop take no arguments and return nothing, so in these calls only the Method field
     * and the hash differ.
     */
    @Override
    public void start() throws RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_start_25, (Object[])null, -8025343665958530775L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    @Override
    public void stop() throws RemoteException {
        try {
            this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_stop_26, (Object[])null, -2856118408655404442L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends the reason as given and unboxes a Boolean result. A null result throws
     * NullPointerException.
     */
    @Override
    public boolean stopTest(final String reason) throws RemoteException {
        try {
            return (boolean)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_stopTest_27, new Object[] { reason }, 1067311755021282963L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Declares InterruptedException as well as RemoteException, so it has one more catch clause
     * than most methods here.
     */
    @Override
    public EngineSampleList waitForNextLiveSamples(final UUID id) throws InterruptedException, RemoteException {
        try {
            // The id, including null, is sent as the only argument, and the result is cast to
            // EngineSampleList.
            return (EngineSampleList)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_waitForNextLiveSamples_28, new Object[] { id }, -2402525276740952817L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (InterruptedException e) {
            // InterruptedException is rethrown as is, so a caller blocked waiting for samples can
            // tell an interrupt from a remote failure. This clause must stay ahead of the
            // Exception clause, or the interrupt would be wrapped.
            throw e;
        }
        catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Takes no arguments but shares the InterruptedException handling of waitForNextLiveSamples.
     */
    @Override
    public List waitForNextTestSamples() throws InterruptedException, RemoteException {
        try {
            // The returned List is unchecked, so element types depend on what the engine sends;
            // the caller casts the elements itself.
            return (List)this.ref.invoke((Remote)this, LocalPlaybackEngine_Stub.$method_waitForNextTestSamples_29, (Object[])null, -9019091179636822585L);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (RemoteException e) {
            throw e;
        }
        catch (InterruptedException e) {
            // InterruptedException is rethrown unchanged here for the same reason as in
            // waitForNextLiveSamples.
            throw e;
        }
        catch (Exception e) {
            // Any remaining checked exception is wrapped, so callers see only the declared types,
            // a RuntimeException, an Error, or this UnexpectedException.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
