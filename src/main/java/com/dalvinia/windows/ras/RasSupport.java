package com.dalvinia.windows.ras;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.WindowsProxySettings;
import com.aldelix.trainer.server.WindowsSystem;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.net.http.proxy.RemoteNetworkDescription;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides support methods for interacting with the Windows Remote Access Service.
 *
 */
public class RasSupport {

	/**
	 * Retrieves network description obtained from the Windows 'RAS' API.
	 */
	private final RemoteNetworkConfigurationLookup NETWORK_LOOKUP = new RemoteNetworkConfigurationLookup() {

		// The cast picks the File overload, so the null phonebook resolves to the default user
		// phonebook.
		@Override
		public RemoteNetworkDescription getNetworkDescription(String name) throws IOException {
			return toDescription(name, getEntryProperties((File) null, name));
		}

		@Override
		public List<RemoteNetworkDescription> getActiveNetworks() throws IOException {
			RasConnection[] connections = getActiveConnections();
			// One description per active connection, in the same order. An IOException on any
			// entry aborts the whole list.
			List<RemoteNetworkDescription> out = new ArrayList<RemoteNetworkDescription>(connections.length);
			
			for(RasConnection conn : connections)
				out.add(toDescription(conn));
			
			return out;
		}
		
		private RemoteNetworkDescription toDescription(RasConnection src) throws IOException{
			String ent_name = src.getEntryName();
			// The entry is read from the phonebook the connection came from, not the default one.
			return toDescription(ent_name, getEntryProperties(src.getPhonebook(), ent_name));
		}
		
		private RemoteNetworkDescription toDescription(String ent_name, RasEntry entry){
			// The entry name fills both name fields. The two flags come from one bit of the
			// options mask and from the entry type.
			return new RemoteNetworkDescription(ent_name, ent_name, entry.getDeviceName(), entry.getDeviceType(), ((entry.getOptions() & 0x00000010) == 0x00000010), entry.getType() == 0x00000002);
		}

		@Override
		public BrowserProxySettings getProxySettings(String name) throws IOException {
			// Proxy settings are read by the same entry name that keys the RAS lookup.
			return WindowsProxySettings.readConnectionSettings(name);
		}
		
	};
	
	/**
	 * Creates a new RasSupport object.
	 * 
	 * @param system_proxy reference to the active system proxy.
	 */
	public RasSupport(WindowsSystem system_proxy){
		// The argument is not used.
	}
	
	/**
	 * Returns a list of remote network configuration entries.
	 * 
	 * @return a list of remote network configuration entry names.
	 * @throws IOException if an I/O exception occurs.
	 */
	private static native RasEntryName[] getEntryNamesByPath(String path) throws IOException;
	
	/**
	 * Returns a list of remote network configuration entries.
	 * 
	 * @return a list of remote network configuration entry names.
	 * @throws IOException if an I/O exception occurs.
	 */
	public RasEntryName[] getDefaultEntryNames() throws IOException{
		// A null path selects the default phonebook.
		return getEntryNamesByPath(null);
	}
	
	/**
	 * Returns a list of remote network configuration entries.
	 * 
	 * @return a list of remote network configuration entry names.
	 * @throws IOException if an I/O exception occurs.
	 */
	public RasEntryName[] getEntryNames(File file_name) throws IOException{
		return getEntryNamesByPath((file_name != null) ? file_name.getAbsolutePath() : null);
	}
	
	/**
	 * Returns a list of remote network connections.
	 * 
	 * @return a list of remote network connections.
	 * @throws IOException if an I/O exception occurs.
	 */
	public native RasConnection[] getActiveConnections() throws IOException;
	
	/**
	 * Retrieves entry properties for the selected RAS entry. To enumerate entries use
	 * <code>getEntryNames</code>.
	 * 
	 * @param phonebook_file_name the phonebook to query.  May be <code>null</code> for default user settings.
	 * @param entry_name the named configuration entry.
	 * @return properties of the selected configuration entry.
	 * @throws IOException if an I/O exception occurs.
	 */
	private static native RasEntry getEntryProperties(String phonebook_file_name, String entry_name) throws IOException;

	/**
	 * Retrieves entry properties for the selected RAS entry. To enumerate entries use
	 * <code>getEntryNames</code>.
	 * 
	 * @param phonebook the phonebook to query.  May be <code>null</code> for default user settings.
	 * @param entry_name the named configuration entry.
	 * @return properties of the selected configuration entry.
	 * @throws IOException if an I/O exception occurs.
	 */
	public RasEntry getEntryProperties(File phonebook, String entry_name) throws IOException{
		// A null phonebook is passed as a null path, meaning default user settings.
		return getEntryProperties((phonebook != null) ? phonebook.getAbsolutePath() : null, entry_name);
	}

  /**
   * Returns a RemoteNetworkConfigurationLookup object.
   *
   * @return a RemoteNetworkConfigurationLookup object.
   */
  public RemoteNetworkConfigurationLookup getNetworkLookup() {
    // The same lookup object is returned on every call, and it is bound to this RasSupport
    // instance.
    return NETWORK_LOOKUP;
  }
}
