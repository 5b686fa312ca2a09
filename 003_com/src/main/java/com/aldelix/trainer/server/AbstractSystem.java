/*
 * Holds platform details shared by the system classes: all platform flags default to false, and
 * the name and version are plain settable values. A load percentage from the subclass's getLoad is
 * mapped to a status code, and the code to a label. executeAndRead runs an external command.
 * getLocalHostname falls back to that command when name lookup fails. getBestRMIAddress picks an
 * RMI host address from configured values, local name lookup and the network interfaces, in that
 * order.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.monitoring.SystemPerformanceMonitor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Class AbstractSystem generalizes attributes common to the various platforms we support
 */
public abstract class AbstractSystem implements iSystem {
	
	public boolean isWindows() {
		return false;
	}
	
	public boolean isLinux() {
		return false;
	}
	
	public boolean isSolaris() {
		return false;
	}
	
	public boolean isOSX()
	{
		return false;
	}

	public int getCPUStatus() throws Exception {
		return getCPUStatus(getLoad());
	}
	
	/**
	 * Load above 90 gives 2, above 80 up to 90 gives 3, anything else gives 0; for example 85
	 * gives 3 ("High"), 90 gives 3 and 91 gives 2 ("Overloaded").
	 */
	public static int getCPUStatus(int load) {
		if(load > 90)
			return 2; // overloaded
		else if(load > 80)
			return 3; // high
		else 
			return 0; // normal
		}
	
	/**
	 * By default this returns -1, meaning no steal figure.
	 */
	public int getStealPercent() throws Exception {
		return -1;
	}

	public String getCPUStatusString() throws Exception {
		return getCPUStatusString(getCPUStatus());
	}
	
	/**
	 * Any code other than 0, 2 or 3 maps to "Unknown".
	 */
	public static String getCPUStatusString(int iCPUStatus) {
		switch(iCPUStatus) {
			case 0:
				return "Normal";
			case 2:
				return "Overloaded";
			case 3:
				return "High";
			default:
				return "Unknown";
		}
	}
	public String  getKeytool(){
	    // The path is appended to java.home; for example a java.home of /opt/jre gives
	    // /opt/jre/bin/keytool.
	    String sRet = System.getProperties().getProperty("java.home") + KEYTOOL;
	    return sRet;
	};
	/**
	 * Runs a command and returns its standard output followed by its error output.
	 */
	public String executeAndRead(String command) throws RuntimeException, IOException
	{
		String sRet = "";
		
		// Runtime.exec(String) splits the command on whitespace, with no shell. Standard output
		// comes before error output in the result, and the exit code is not checked.
		final Process process = Runtime.getRuntime().exec(command);
		StringBuffer sb = new StringBuffer();
		final StringBuffer errSb = new StringBuffer();
		// A one-element array lets the reader thread hand its IOException back, since the
		// anonymous class can only capture final locals.
		final IOException[] errFailure = new IOException[1];
		// Error output is drained on its own thread while this thread reads standard output, so
		// neither pipe can fill up and stall the child process.
		Thread errReader = new Thread() {
			public void run() {
				LineNumberReader er = new LineNumberReader(new InputStreamReader(process.getErrorStream()));
				try {
					String line = er.readLine();
					while(line != null) {
						errSb.append(line).append('\n');
						line = er.readLine();
						}
				}
				catch(IOException e) {
					errFailure[0] = e;
				}
				finally {
					try { er.close(); } catch(IOException e) { }
				}
			}
		};
		errReader.start();
		LineNumberReader lr = new LineNumberReader(new InputStreamReader(process.getInputStream()));
		try {
			String str = lr.readLine();
			while(str != null) {
				sb.append(str).append('\n');
				str = lr.readLine();
				}
		}
		finally {
			lr.close();
		}
		try {
			// Joining before the error text is read makes sure errSb holds everything. On
			// interrupt, the interrupt flag is set again before the failure is reported as an
			// IOException.
			errReader.join();
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading error output");
		}
		// A failure in the error reader is only rethrown after standard output has been fully
		// read.
		if(errFailure[0] != null)
			throw errFailure[0];
		sb.append(errSb);
		sRet = sb.toString();
		return sRet;
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		_name = name;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return _version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		_version = version;
	}
	
	public String
	getTcpExecutableFileNameSuffix()
	{
		return("");
	}
	
	public SystemPerformanceMonitor<?> getLocalPerformanceMonitor() {return(null);}
	
	@Override
	public String getLocalHostname()
	{
		String name = null;
		try 
		{
			// If the lookup fails, the name comes from running the hostname command, and if that
			// also fails the name becomes "unknown".
			name = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(java.net.UnknownHostException e)
		{
			Debug.log.out(TextFactory.getText("console.name_resolution_failed"));  //name resolution failed
			try 
			{
				// trim removes the newline that executeAndRead adds after each line.
				name = executeAndRead("hostname").trim();
			}
			catch(Exception e1) 
			{
				e1.printStackTrace();
				name = "unknown";
			}
		}
		return name;
	}
	
	public String getBestRMIAddress()
	{
		String hostname = null;
		
		// When java.rmi.server.hostname is set, no lookup is done and null is returned. Otherwise,
		// the candidates are tried in order: agent RMI address, engine RMI address, local host
		// name if not loopback, then the first non-loopback IPv4 interface address.
		if(System.getProperty("java.rmi.server.hostname") == null)
		{
			SystemProperties system_properties = SystemProperties.getInstance();
			hostname = system_properties.getAgentRMIAddress();
			if(hostname != null) return(hostname);
			hostname = system_properties.getEngineRMIAddress();
			if(hostname != null) return(hostname);
			
			try
			{
				InetAddress ia = InetAddress.getLocalHost();
				if(!ia.isLoopbackAddress()) return(ia.getHostName());
			}
			catch(UnknownHostException e)
			{
				Debug.log.out(TextFactory.getText("console.name_resolution_failed"));  //name resolution failed
			}

			/*
			 * Fall back to the first non-loopback IPv4 address found
			 * on any network interface.
			 */

			try
			{
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				while(interfaces.hasMoreElements())
				{
					NetworkInterface nif = interfaces.nextElement();
					Enumeration<InetAddress> ipAddresses = nif.getInetAddresses();
					while(ipAddresses.hasMoreElements())
					{
							InetAddress inetAddress = ipAddresses.nextElement();
							if((!inetAddress.isLoopbackAddress()) && (inetAddress.getHostAddress().indexOf(":") == -1))
							{
								return inetAddress.getHostAddress();
							}
					}					
				}				
			}
			catch( Exception e )
			{
				Debug.log.out(TextFactory.getText("console.no_network"));  //problems reading the network interfaces
				e.printStackTrace();
			}
		}
		
		// Null here means the property was set or no candidate was found.
		return(hostname);
	}
	
	private static String KEYTOOL = "/bin/keytool";
	private String _name = null;
    private String _version = null;
}
