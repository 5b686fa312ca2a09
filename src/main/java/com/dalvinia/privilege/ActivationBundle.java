package com.dalvinia.privilege;

import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * <p>The activation bundle contains data that will be bound to enabling a particular license.</p>
 *
 */
public class ActivationBundle 
implements Serializable
{
	/** activation license */
	public byte[] _license = null;
	
	/** activating user ID */
	public String _user_id = null;
	
	/** activating user name */
	public String _username = null;
	
	/** activating computer */
	public String _hostname = null;
	
	
	/** Serialization ID */
	static final long serialVersionUID = -3997756309215063698L;
	

	/**
	 * Constructor.
	 */
	public ActivationBundle(final byte[] license,
							final String userId,
							final String userName,
							final String hostName)
	{
		_license = license;
		_user_id = userId.trim();
		_username = userName.trim();
		_hostname = hostName.trim();
	}


	/**
	 * Constructor, loads license file as data.
	 */
	public ActivationBundle(final File licenseFileName,
							final String userId,
							final String userName,
							final String hostName)
	throws IOException
	{
		this(FileUtilities.loadFile(licenseFileName), userId, userName, hostName);
	}


	/**
	 * Saves the bundle serialized to the given file.
	 */
	public void save(final File fileName)
	throws IOException
	{
		SerializationUtils.serializeToFile(this, fileName);
	}


	/**
	 * Reads an activated license.
	 * @return  an initialized bundle
	 * @throws IOException              if an I/O errors occurs reading the file
	 * @throws ClassNotFoundException   if serialization fails
	 */
	public static ActivationBundle read(final File fileName)
	throws IOException, ClassNotFoundException
	{
		ActivationBundle bundle = (ActivationBundle) SerializationUtils.deserialize(fileName, ActivationBundle.class.getClassLoader());
		return bundle;
	}
}
