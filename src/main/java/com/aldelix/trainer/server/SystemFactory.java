package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.aldelix.util.iSystemFactory;

import java.io.Serializable;

/**
 * SystemFactory implementation for determining the underlying OS
 * and providing the appropriate iSystem instance.
 */
public class SystemFactory implements iSystemFactory, Serializable {

	/*
	 * Lazily creates the shared factory instance.
	 */
	public static synchronized iSystemFactory getInstance() {
		if (_factory == null) {
			_factory = new SystemFactory();
		}
		return _factory;
	}

	public synchronized iSystem getSystem() {
		if (_system == null) {
			init();
		}
		return _system;
	}

	/**
	 * Chooses the iSystem implementation from the os.name and os.version
	 * system properties.
	 */
	public void init() {
		String strOS, strVer;
		strOS = System.getProperty("os.name");
		strVer = System.getProperty("os.version");
		strOS = strOS.toLowerCase();
		strVer = strVer.toLowerCase();
		if (_debug_get_system) {
			Debug.log.out("SystemFactory:init() System String is: " + strOS + ' ' + strVer);
		}
		if (strOS.indexOf("linux") > -1) {
			_system = new LinuxSystem();
		} else if (strOS.matches(".*\\baix\\b.*")) {    // matches os name "aix" but does not match other "aix" like strings (ex "fred aix fruit")
			_system = new AIXSystem();
		} else if (strOS.indexOf("mac os x") > -1) {
			_system = new OSXSystem();
		} else if (strOS.indexOf("windows") > -1) {
			try {
				WindowsSystem sys = WindowsSystem.createWindowsSystem(strVer);
				_system = sys;
				sys.init();
			} catch (UnsatisfiedLinkError ule) {
				// problems loading the native portions of the library
				// should be a direct OS issue, such as loading the library with
				// a 64-bit JVM on a 32-bit OS or vice-versa
				// since the check for isWindows() should be fast enough to do
				// each time, we will alert on an exceptional publication, but
				// fall-through to continue using the UnknownOSSystem approach
				// since it's not fully known how this situation arose
                Debug.log.out("SystemFactory: " 
                        + "Unable to load Windows native libraries, falling back to UnknownOSSystem for testing", ule);
				_system = new UnknownOSSystem();
			}
		} else if ((strOS.indexOf("solaris") > -1) || (strOS.indexOf("sun") > -1)) {
			if ((strVer.indexOf("5.7") > -1) || (strVer.indexOf("5.8") > -1)) {
				Debug.log.out("Creating Solaris9System");
				_system = new Solaris9System();
			} else {
				_system = new SolarisSystem();
			}
		} else {
			_system = new UnknownOSSystem();
		}
		_system.setName(strOS);
		_system.setVersion(strVer);
	}
	private iSystem _system = null;
	private static SystemFactory _factory;
	public static boolean _debug_get_system = DebugProperties.getDebugState("SystemFactory.getSystem");
}
