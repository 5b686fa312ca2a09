/*
 * Client-side proxy for the iPlaybackEngine remote interface, built on the RemoteRef handed to the
 * constructor. Each public method here does the same thing: it packs its arguments into an Object
 * array, boxing primitives, and passes that array to ref.invoke together with a cached reflective
 * Method and a fixed long operation hash. It then casts or unboxes the Object reply to its
 * declared return type. The static initializer must complete before any call can run, because it
 * resolves every Method field by name and exact parameter types from iPlaybackEngine. Runtime
 * exceptions and declared checked exceptions pass through unchanged, and any other checked
 * exception is wrapped in UnexpectedException.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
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

/**
 * Final and without instance fields of its own: the only per-instance state is the inherited ref,
 * while the Method and Class fields are static and shared by every instance, so two stubs differ
 * only in the remote reference they call through.
 */
public final class LocalPlaybackEngine_Stub extends RemoteStub
    implements iPlaybackEngine, Remote
{

    /**
     * Stores the reference in RemoteStub's protected ref field, which every method below calls
     * invoke on; with a null reference each call would fail with NullPointerException, and that is
     * a RuntimeException, so it would be rethrown unwrapped.
     */
    public LocalPlaybackEngine_Stub(RemoteRef remoteref)
    {
        super(remoteref);
    }

    public int addUsers(int i, int j)
        throws RemoteException
    {
        try
        {
            // Both ints are boxed because invoke accepts only an Object array; addUsers(3, 5)
            // sends [Integer 3, Integer 5]. The Method chosen is the two-int overload, kept apart
            // from the int-array overload below, and the long passed with it is the operation hash
            // RemoteRef.invoke receives, so each Method must stay paired with its own hash.
            Object obj = ref.invoke(this, $method_addUsers_0, new Object[] {
                new Integer(i), new Integer(j)
            }, -7340798202434320719L);
            // The reply arrives as a plain Object, so it is cast to Integer and unboxed to restore
            // the int; a reply of any other type would raise ClassCastException here, which the
            // runtime clause below lets through unchanged.
            return ((Integer)obj).intValue();
        }
        catch(RuntimeException runtimeexception)
        {
            // Runtime exceptions are caught first so that the catch-all Exception clause further
            // down never wraps them.
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            // RemoteException is declared by this method, so it is rethrown as is and callers see
            // the original remote failure.
            throw remoteexception;
        }
        catch(Exception exception)
        {
            // Anything left is a checked exception the method does not declare.
            // UnexpectedException extends RemoteException, so wrapping it keeps the method within
            // its throws clause and keeps the original exception as the cause.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public int[] addUsers(int userCounts[])
        throws RemoteException
    {
        try
        {
            // The whole int array travels as one argument and is not boxed element by element;
            // that is why the matching Method was looked up with the int-array class, not with
            // Integer.TYPE.
            Object obj = ref.invoke(this, $method_addUsers_1, new Object[] {
                userCounts
            }, -99837446682725953L);
            // The reply is cast straight to int[]; unlike the scalar overload there is no
            // unboxing, so a null reply is returned to the caller as null.
            return (int[])obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void applyUserContextPlayMode(int i)
        throws RemoteException
    {
        try
        {
            // The return value of invoke is discarded because this operation returns nothing; only
            // a thrown exception tells the caller that the call failed.
            ref.invoke(this, $method_applyUserContextPlayMode_2, new Object[] {
                new Integer(i)
            }, 5686463722762575656L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public DataBlock collectDiagnosticLog(int i)
        throws IOException
    {
        try
        {
            // The int argument is boxed the same way as in addUsers, and the reply is cast to
            // DataBlock.
            Object obj = ref.invoke(this, $method_collectDiagnosticLog_3, new Object[] {
                new Integer(i)
            }, -4563666407315259198L);
            return (DataBlock)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            // Checked exceptions outside IOException still end up as UnexpectedException, which is
            // itself an IOException and so fits the declared throws clause.
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public SerializableFile downloadFile(IFilePath ifilepath)
        throws IOException, RemoteException
    {
        try
        {
            // The IFilePath argument is sent as the only element of the array, and the reply is
            // cast to SerializableFile.
            Object obj = ref.invoke(this, $method_downloadFile_4, new Object[] {
                ifilepath
            }, 1261913705050614088L);
            return (SerializableFile)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Collection filterOutAvailableFiles(Collection collection)
        throws RemoteException
    {
        try
        {
            // The caller's collection is passed as the single argument, and the reply is cast to
            // the raw Collection type, so element types are not checked here.
            Object obj = ref.invoke(this, $method_filterOutAvailableFiles_5, new Object[] {
                collection
            }, 3363445581988633623L);
            return (Collection)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public TestConfigurationDescription getActiveTestDescription()
        throws RemoteException
    {
        try
        {
            // Methods without parameters pass null rather than an argument array; the Method
            // resolved with an empty parameter list tells invoke that there is nothing to send.
            Object obj = ref.invoke(this, $method_getActiveTestDescription_6, null, 717270455053602998L);
            return (TestConfigurationDescription)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public Duration getIdleTerminationDuration()
        throws RemoteException
    {
        try
        {
            // The reply is cast to the Duration type imported from the dalvinia util package, not
            // to a JDK duration type.
            Object obj = ref.invoke(this, $method_getIdleTerminationDuration_7, null, -4347963574208226585L);
            return (Duration)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public String getName()
        throws RemoteException
    {
        try
        {
            // A null reply passes through the String cast unchanged, so callers may receive null.
            Object obj = ref.invoke(this, $method_getName_8, null, 6317137956467216454L);
            return (String)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public int getRemainingCapacity()
        throws RemoteException
    {
        try
        {
            // The reply is unboxed from Integer, so a null reply would throw NullPointerException
            // at this point rather than return a value.
            Object obj = ref.invoke(this, $method_getRemainingCapacity_9, null, -6657695482927439079L);
            return ((Integer)obj).intValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public EngineStatus getStatus()
        throws RemoteException
    {
        try
        {
            // The engine status object is returned exactly as it arrives from invoke, after the
            // cast.
            Object obj = ref.invoke(this, $method_getStatus_10, null, -1857562113353534369L);
            return (EngineStatus)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public EngineVersion getVersion()
        throws RemoteException
    {
        try
        {
            // The version object is returned after a cast, in the same way as the status.
            Object obj = ref.invoke(this, $method_getVersion_11, null, -3693851633635214562L);
            return (EngineVersion)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void initializeUploadManager(UploadFileManager uploadfilemanager)
        throws IOException, RemoteException
    {
        try
        {
            // The upload manager is sent as the only argument; the void result is ignored, and
            // failures surface only as IOException or RuntimeException.
            ref.invoke(this, $method_initializeUploadManager_12, new Object[] {
                uploadfilemanager
            }, -5242519173771399393L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean isIdleTerminationEnabled()
        throws RemoteException
    {
        try
        {
            // The Boolean reply is unboxed to the primitive result; a null reply would throw
            // NullPointerException here.
            Object obj = ref.invoke(this, $method_isIdleTerminationEnabled_13, null, -7679744506902304686L);
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean resetDiagnosticLog(long l)
        throws IOException
    {
        try
        {
            // The long is boxed to Long; the Method was resolved with Long.TYPE, which matches a
            // primitive long parameter on the interface.
            Object obj = ref.invoke(this, $method_resetDiagnosticLog_14, new Object[] {
                new Long(l)
            }, -1832941181366189480L);
            // The reply is unboxed from Boolean, just as in isIdleTerminationEnabled.
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void sendFile(SerializableFile serializablefile)
        throws IOException, RemoteException
    {
        try
        {
            // This is the SerializableFile overload of sendFile; it uses its own Method and hash,
            // distinct from the byte-array overload below.
            ref.invoke(this, $method_sendFile_15, new Object[] {
                serializablefile
            }, 3558423167285411131L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void sendFile(byte bytes[], String s)
        throws FileNotFoundException, IOException, RemoteException
    {
        try
        {
            // The byte array and the String are sent as two separate arguments, in the order of
            // the interface signature; swapping them would not match the Method resolved from the
            // byte-array and String types.
            ref.invoke(this, $method_sendFile_16, new Object[] {
                bytes, s
            }, -2947085578068456589L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(IOException ioexception)
        {
            throw ioexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void setIdleTermination(boolean enabled, Duration duration)
        throws RemoteException
    {
        try
        {
            // The primitive boolean is turned into the shared Boolean.TRUE or Boolean.FALSE
            // constants instead of a new object; for example setIdleTermination(true, d) sends
            // [Boolean.TRUE, d].
            ref.invoke(this, $method_setIdleTermination_17, new Object[] {
                enabled ? Boolean.TRUE : Boolean.FALSE, duration
            }, 3150953925199926981L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public int setLiveDataConfiguration(Collection collection, int i)
        throws RemoteException
    {
        try
        {
            // The collection goes first and the boxed int second, matching the Collection-then-int
            // parameter order used when the Method was resolved.
            Object obj = ref.invoke(this, $method_setLiveDataConfiguration_18, new Object[] {
                collection, new Integer(i)
            }, -8174245961364836950L);
            // The int reply is unboxed from Integer in the same way as in addUsers.
            return ((Integer)obj).intValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void setName(String s)
        throws RemoteException
    {
        try
        {
            // The name string is sent as the only argument; nothing comes back apart from possible
            // exceptions.
            ref.invoke(this, $method_setName_19, new Object[] {
                s
            }, 1344297395548290975L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void setTestConfiguration(PreparedObjectSerializer preparedobjectserializer)
        throws RemoteException
    {
        try
        {
            // The serializer object is sent as the single argument, and the void result is
            // discarded.
            ref.invoke(this, $method_setTestConfiguration_20, new Object[] {
                preparedobjectserializer
            }, 4763092888232978455L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void start()
        throws RemoteException
    {
        try
        {
            // This call takes no arguments and returns nothing; only an exception signals that it
            // failed.
            ref.invoke(this, $method_start_21, null, -8025343665958530775L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public void stop()
        throws RemoteException
    {
        try
        {
            // Like start, stop passes a null argument array and ignores the result.
            ref.invoke(this, $method_stop_22, null, -2856118408655404442L);
            return;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public boolean stopTest(String s)
        throws RemoteException
    {
        try
        {
            // The String argument is sent alone, and the Boolean reply is unboxed to the result.
            Object obj = ref.invoke(this, $method_stopTest_23, new Object[] {
                s
            }, 1067311755021282963L);
            return ((Boolean)obj).booleanValue();
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public EngineSampleList waitForNextLiveSamples()
        throws InterruptedException, RemoteException
    {
        try
        {
            // The reply is cast to EngineSampleList; this method declares InterruptedException in
            // addition to RemoteException.
            Object obj = ref.invoke(this, $method_waitForNextLiveSamples_24, null, -7190079345137859910L);
            return (EngineSampleList)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(InterruptedException interruptedexception)
        {
            throw interruptedexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    public List waitForNextTestSamples()
        throws InterruptedException, RemoteException
    {
        try
        {
            // The reply is cast to a raw List, so the element types are not checked until the
            // caller uses them.
            Object obj = ref.invoke(this, $method_waitForNextTestSamples_25, null, -9019091179636822585L);
            return (List)obj;
        }
        catch(RuntimeException runtimeexception)
        {
            throw runtimeexception;
        }
        catch(RemoteException remoteexception)
        {
            throw remoteexception;
        }
        catch(InterruptedException interruptedexception)
        {
            throw interruptedexception;
        }
        catch(Exception exception)
        {
            throw new UnexpectedException("undeclared checked exception", exception);
        }
    }

    /**
     * Loads a class by binary name through Class.forName. It turns ClassNotFoundException into
     * NoClassDefFoundError and keeps the message, so the static initializer only has to handle
     * NoSuchMethodException and no checked exception from class loading.
     */
    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * RemoteStub is Serializable, so stub instances can be serialized; the explicit version number
     * lets the serialization form be matched across JVMs.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Each Method field is filled once by the static initializer and then only read by the
     * matching public method; the numeric suffixes keep overloads apart, such as the two addUsers
     * and the two sendFile entries.
     */
    private static Method $method_addUsers_0;
    private static Method $method_addUsers_1;
    private static Method $method_applyUserContextPlayMode_2;
    private static Method $method_collectDiagnosticLog_3;
    private static Method $method_downloadFile_4;
    private static Method $method_filterOutAvailableFiles_5;
    private static Method $method_getActiveTestDescription_6;
    private static Method $method_getIdleTerminationDuration_7;
    private static Method $method_getName_8;
    private static Method $method_getRemainingCapacity_9;
    private static Method $method_getStatus_10;
    private static Method $method_getVersion_11;
    private static Method $method_initializeUploadManager_12;
    private static Method $method_isIdleTerminationEnabled_13;
    private static Method $method_resetDiagnosticLog_14;
    private static Method $method_sendFile_15;
    private static Method $method_sendFile_16;
    private static Method $method_setIdleTermination_17;
    private static Method $method_setLiveDataConfiguration_18;
    private static Method $method_setName_19;
    private static Method $method_setTestConfiguration_20;
    private static Method $method_start_21;
    private static Method $method_stop_22;
    private static Method $method_stopTest_23;
    private static Method $method_waitForNextLiveSamples_24;
    private static Method $method_waitForNextTestSamples_25;
    /**
     * The Class fields are lazily filled caches. Each use in the static initializer checks for
     * null, calls class$ once, stores the result and reuses it on every later lookup.
     */
    static Class class$com$aldelix$trainer$server$iPlaybackEngine;
    /**
     * Holds the int array class, loaded through the JVM descriptor name "[I".
     */
    static Class array$I;
    static Class class$com$dalvinia$filing$IFilePath;
    static Class class$java$util$Collection;
    static Class class$com$dalvinia$filing$UploadFileManager;
    static Class class$com$dalvinia$filing$SerializableFile;
    /**
     * Holds the byte array class, loaded through the JVM descriptor name "[B".
     */
    static Class array$B;
    static Class class$java$lang$String;
    static Class class$com$dalvinia$util$Duration;
    static Class class$com$dalvinia$filing$PreparedObjectSerializer;

    /**
     * Runs once when the class is loaded, before any instance can be used. Every lookup goes
     * through iPlaybackEngine, and each parameter list must match the interface signature exactly,
     * with primitives given as their TYPE constants; otherwise getMethod throws
     * NoSuchMethodException.
     */
    static
    {
        try
        {
            // The first lookup loads iPlaybackEngine through class$ and stores it; every later
            // line finds the field non-null and skips the load.
            $method_addUsers_0 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("addUsers", new Class[] {
                Integer.TYPE, Integer.TYPE
            });
            // Passing the int array class selects the array overload of addUsers rather than the
            // two-int one above.
            $method_addUsers_1 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("addUsers", new Class[] {
                array$I != null ? array$I : (array$I = class$("[I"))
            });
            $method_applyUserContextPlayMode_2 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("applyUserContextPlayMode", new Class[] {
                Integer.TYPE
            });
            $method_collectDiagnosticLog_3 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("collectDiagnosticLog", new Class[] {
                Integer.TYPE
            });
            $method_downloadFile_4 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("downloadFile", new Class[] {
                class$com$dalvinia$filing$IFilePath != null ? class$com$dalvinia$filing$IFilePath : (class$com$dalvinia$filing$IFilePath = class$("com.dalvinia.filing.IFilePath"))
            });
            $method_filterOutAvailableFiles_5 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("filterOutAvailableFiles", new Class[] {
                class$java$util$Collection != null ? class$java$util$Collection : (class$java$util$Collection = class$("java.util.Collection"))
            });
            // An empty Class array selects the overload with no parameters; the no-argument
            // getters below use the same form.
            $method_getActiveTestDescription_6 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getActiveTestDescription", new Class[0]);
            $method_getIdleTerminationDuration_7 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getIdleTerminationDuration", new Class[0]);
            $method_getName_8 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getName", new Class[0]);
            $method_getRemainingCapacity_9 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getRemainingCapacity", new Class[0]);
            $method_getStatus_10 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getStatus", new Class[0]);
            $method_getVersion_11 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("getVersion", new Class[0]);
            $method_initializeUploadManager_12 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("initializeUploadManager", new Class[] {
                class$com$dalvinia$filing$UploadFileManager != null ? class$com$dalvinia$filing$UploadFileManager : (class$com$dalvinia$filing$UploadFileManager = class$("com.dalvinia.filing.UploadFileManager"))
            });
            $method_isIdleTerminationEnabled_13 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("isIdleTerminationEnabled", new Class[0]);
            $method_resetDiagnosticLog_14 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("resetDiagnosticLog", new Class[] {
                Long.TYPE
            });
            $method_sendFile_15 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("sendFile", new Class[] {
                class$com$dalvinia$filing$SerializableFile != null ? class$com$dalvinia$filing$SerializableFile : (class$com$dalvinia$filing$SerializableFile = class$("com.dalvinia.filing.SerializableFile"))
            });
            // The byte array class comes first and String second, matching the parameter order of
            // the two-argument sendFile.
            $method_sendFile_16 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("sendFile", new Class[] {
                array$B != null ? array$B : (array$B = class$("[B")), class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))
            });
            // Boolean.TYPE matches a primitive boolean parameter; a Boolean class object here
            // would not match a boolean parameter.
            $method_setIdleTermination_17 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setIdleTermination", new Class[] {
                Boolean.TYPE, class$com$dalvinia$util$Duration != null ? class$com$dalvinia$util$Duration : (class$com$dalvinia$util$Duration = class$("com.dalvinia.util.Duration"))
            });
            $method_setLiveDataConfiguration_18 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setLiveDataConfiguration", new Class[] {
                class$java$util$Collection != null ? class$java$util$Collection : (class$java$util$Collection = class$("java.util.Collection")), Integer.TYPE
            });
            $method_setName_19 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setName", new Class[] {
                class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))
            });
            $method_setTestConfiguration_20 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("setTestConfiguration", new Class[] {
                class$com$dalvinia$filing$PreparedObjectSerializer != null ? class$com$dalvinia$filing$PreparedObjectSerializer : (class$com$dalvinia$filing$PreparedObjectSerializer = class$("com.dalvinia.filing.PreparedObjectSerializer"))
            });
            $method_start_21 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("start", new Class[0]);
            $method_stop_22 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("stop", new Class[0]);
            $method_stopTest_23 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("stopTest", new Class[] {
                class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = class$("java.lang.String"))
            });
            $method_waitForNextLiveSamples_24 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("waitForNextLiveSamples", new Class[0]);
            $method_waitForNextTestSamples_25 = (class$com$aldelix$trainer$server$iPlaybackEngine != null ? class$com$aldelix$trainer$server$iPlaybackEngine : (class$com$aldelix$trainer$server$iPlaybackEngine = class$("com.aldelix.trainer.server.iPlaybackEngine"))).getMethod("waitForNextTestSamples", new Class[0]);
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            // An Error thrown from a static initializer propagates as is and leaves the class
            // unusable, so later attempts to use it in the same class loader fail with
            // NoClassDefFoundError; the NoSuchMethodException message naming the missing method is
            // not kept.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }
}
