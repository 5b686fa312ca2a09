/*
 * Chooses the iSystem implementation for the running host from the lowercased os.name and
 * os.version properties. It creates the system once, on the first getSystem call of a lazily
 * created singleton factory. Names are tested in order (linux, aix as a whole word, mac os x,
 * windows, then solaris or sun), the first match wins, and UnknownOSSystem is used otherwise.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.aldelix.util.iSystemFactory;

import java.io.Serializable;

public class SystemFactory implements iSystemFactory, Serializable
{
    public static synchronized iSystemFactory getInstance()
    {
        if(_factory == null)
            _factory = new SystemFactory();
        return _factory;
    }

    public synchronized iSystem getSystem()
    {
        if(_system == null)
            init();
        return _system;
    }

    /**
     * Not synchronized itself; getSystem calls it under the factory lock only while _system is
     * null, and a direct call replaces any existing system.
     */
    public void init()
    {
        String strOS = System.getProperty( "os.name" );
        String strVer = System.getProperty( "os.version" );
        strOS = strOS.toLowerCase();
        strVer = strVer.toLowerCase();
        if(_debug_get_system) {
            Debug.log.out("SystemFactory:init() System String is: "+strOS+" "+strVer);
        }
        if(strOS.indexOf("linux") > -1)
        {
            _system = new LinuxSystem();
        }
        else if (strOS.matches(".*\\baix\\b.*")) {
            _system = new AIXSystem();
        }
        else if(strOS.indexOf("mac os x") > -1)
        {
            _system = new OSXSystem();
        }
        else if(strOS.indexOf("windows") > -1)
        {
            WindowsSystem sys = WindowsSystem.createWindowsSystem(strVer);
            _system = sys;
            sys.init();
        }
        else if(strOS.indexOf("solaris") > -1 || strOS.indexOf("sun") > -1)
        {
            // Substring test: a version of 5.8 gets the mpstat-based SolarisSystem, while 5.10
            // contains neither string and gets Solaris9System.
            if(strVer.indexOf("5.7") > -1 || strVer.indexOf("5.8") > -1) {
                _system = new SolarisSystem();
            }
            else {
                Debug.log.out("Creating Solaris9System");
                _system = new Solaris9System();
            }
        }
        else
        {
            _system = new UnknownOSSystem();
        }

        _system.setName(strOS);
        _system.setVersion(strVer);
    }

    private iSystem _system = null;
    private static SystemFactory _factory;
    public static boolean _debug_get_system = DebugProperties.getDebugState("SystemFactory.getSystem");

}
