package com.dalvinia.privilege;

import com.aldelix.io.FileUtilities;
import com.dalvinia.util.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

//--------------------------------------------------------------------------------------------------
/**	ActivationBundle is an object which contains information necessary to locate and retrieve a 
 * customer's software license so that it may be activatd (by locking it to the host on which the
 * software is installed).
 **/ 

public class ActivationBundle implements Serializable
{
	/** Creates a new instance.
	 * 
	 * @param license		The byte content of the current license file
	 * @param userId		Identifying information for the user using this license
	 * @param username		Descriptive information for the user
	 * @param hostname		The name of the host on which this software is installed. 
	 **/
	
	public ActivationBundle(byte[] license, String userId, String username, String hostname)
	{
		_license = license;
		_user_id = userId.trim();
		_username = username.trim();
		_hostname = hostname.trim();
	}
	
	/** Creates a new instance.
	 * 
	 * @param file			The current license file
	 * @param userId		Identifying information for the user using this license
	 * @param username		Descriptive information for the user
	 * @param hostname		The name of the host on which this software is installed.
	 * @throws IOException	Unable to read data file 
	 **/
	
	public ActivationBundle(File file, String userId, String username, String hostname) throws IOException
	{
		this(FileUtilities.loadFile(file), userId, username, hostname);
	}
	
	/** Save this object to a serialized binary file on disk.  
	 * 
	 * @param file			Output file
	 * @throws IOException	Unable to serialize file data
	 **/
	
	public void save(File file) throws IOException
	{
		SerializationUtils.serializeToFile(this, file);
	}
	
	/** Read the contents of indicated file into an object.
	 * 
	 * @param file						The location of the file to read.  
	 * @return							The object representation of the file contents. 
	 * @throws IOException				Unable to read file.
	 * @throws ClassNotFoundException	Unable to deserialize data in file.
	 **/
	
	public static ActivationBundle read(File file) throws IOException, ClassNotFoundException
	{
		return (ActivationBundle) SerializationUtils.deserialize(file);
	}
	
	public byte[] _license = null;
	public String _username = null;
	public String _user_id = null;
	public String _hostname = null;
	
	static final long serialVersionUID = -3997756309215063698L;
}
