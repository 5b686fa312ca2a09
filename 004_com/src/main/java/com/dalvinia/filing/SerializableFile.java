package com.dalvinia.filing;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.io.ObjectInputToStreamAdapter;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.util.FileUtilities;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

@SuppressWarnings("serial")
public class SerializableFile implements Externalizable {
	public static interface FileRedirectionPolicy {
		IFilePath redirectIncomingFile(IFilePath local_path, FileMetaInfo remote_info) throws IOException;
	}

	private IFilePath _local_file_path = null;
	private IFilePath _remote_file_path = null;
	private transient FileInputProgressListener _listener = null;

	private static final List<FileRedirectionPolicy> REDIRECTION_POLICIES = new CopyOnWriteArrayList<FileRedirectionPolicy>();

	protected final static int TRANSFER_BUFFER_SIZE = 8192;//8kb

	public SerializableFile() {
		super();
	}

	/**
	 * Uses the same path for the local file and the remote destination.
	 */
	public SerializableFile(final IFilePath path) {
		this(path, path);
	}

	/**
	 * Reads the file from <source> and sends it to be placed at <destination> on the receiving end.
	 *
	 * @throws NullPointerException if either <source> or <destination> are null
	 */
	public SerializableFile(final IFilePath source, final IFilePath destination) {
		if (source == null || destination == null) {
			throw new NullPointerException();
		}
		_local_file_path = source;
		_remote_file_path = destination;
	}

	public void setListener(final FileInputProgressListener listener) {
		_listener = listener;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeLong(serialVersionUID);
		final FileMetaInfo info = FileMetaInfo.createWithoutChecksums(_local_file_path);
		out.writeObject(info);
		out.writeObject(_remote_file_path);
		final Checksum chksum = new CRC32();
		//we write this before the object data for reconstitution
		out.writeUTF(chksum.getClass().getName());
		final byte[] buffer = new byte[TRANSFER_BUFFER_SIZE];
		long total_bytes_serialized = 0;
		final File f = getFile();
		if (f.exists() && f.isDirectory() == false) {
			final CheckedInputStream in = new CheckedInputStream(new FileInputStream(f), chksum);
			try {
				for (int rd; (rd = in.read(buffer)) >= 0;) {
					out.write(buffer, 0, rd);
					total_bytes_serialized += rd;
					if (_listener != null) {
						_listener.bytesRead(rd, (int)total_bytes_serialized, info._length);
					}
				}
			} finally {
				in.close();
			}
		}
		if (total_bytes_serialized != info._length) {
			throw new StreamCorruptedException("Started file of length " + info._length + " but read " + total_bytes_serialized + " bytes of data");
		}
		out.writeLong(chksum.getValue());
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final long ver = in.readLong();
		if (ver != serialVersionUID) {
			throw new InvalidObjectException("Unrecognized transfer version: " + ver);
		}

		//get all meta data and store in local-relative terms
		final FileMetaInfo info = (FileMetaInfo)in.readObject();
		_local_file_path = (IFilePath)in.readObject();
		_remote_file_path = info._path;

		//apply any pre-reconstitution file redirection policies
		applyRedirectionPolicies(info);

		//fetch the Checksum implementation name
		final String checksum_class_name = in.readUTF();
		Checksum chksum = null;
		if (checksum_class_name.length() > 0) {
			try {
				chksum = (Checksum)Class.forName(checksum_class_name).newInstance();
			} catch (final Exception e) {
				//if the class name exists, we should instantiate it
				Debug.log.out("Unable to initialize checksum type: " + checksum_class_name, e);
			}
		}

		InputStream recon_in = new ObjectInputToStreamAdapter(in);

		//wrap the object input to perform checksum while reconstituting
		if (chksum != null) {
			recon_in = new CheckedInputStream(recon_in, chksum);
		}

		//and limit the amount read to actual file size
		recon_in = new LimitedInputSubStream(recon_in, info._length);

		try {
			//reconstitute file writing to  location
			reconstitute(recon_in, info);
			recon_in.close();

			//if we just completed, so now validate the checksum
			if (chksum != null) {
				final long value = in.readLong();
				if (value != chksum.getValue()) {
					throw new StreamCorruptedException("Invalid File Checksum, expected " + Long.toHexString(value) + " but "
							+ "instead was " + Long.toHexString(chksum.getValue()));
				}
			}
		} catch (final IOException e) {
			reconstitutionFailed(e);
			throw e;
		}
	}

	private void applyRedirectionPolicies(final FileMetaInfo remote_info) throws IOException {
		for (final FileRedirectionPolicy policy : REDIRECTION_POLICIES) {
			final IFilePath path = policy.redirectIncomingFile(_local_file_path, remote_info);
			if (path != null) {
				_local_file_path = path;
				break;
			}
		}
	}

	private void securityCheckWriteFile() {
		//only temporary files may be written, unless running as a remote engine or server monitor agent
		if (!(_local_file_path instanceof TempFilePath) && !LocalPlaybackEngine.instanceIsRemoteEngine()
				&& ServerMonitorAgent.peekInstance() == null) {
			throw new SecurityException("Recieved request to write to file " + _local_file_path);
		}
	}

	protected void reconstitute(final InputStream in, final FileMetaInfo info) throws IOException {
		securityCheckWriteFile();

		//handle known special cases
		final File f = getFile();
		if (info.fromExistantFile() == false) {
			//file does not exist now - make sure it doesn't exist on our end as well!
			if (f.exists()) {
				boolean success = true;
				if (f.isDirectory()) {
					//ensure all deeper files are deleted to allow top level delete to succeed
					success = FileUtilities.deleteDirectoryContents(f);
				}

				//now delete the file itself
				success &= f.delete();

				if (!success) {
					throw new IOException("Unable to delete file " + f);
				}
			}
			return;
		}
		if (info._is_directory) {
			if (f.exists() && !f.isDirectory()) {
				//we exist, but as a file rather than a directory.  DELETE!
				if (!f.delete()) {
					throw new IOException("Unable to delete file " + f);
				}
			}
			//if not already a directory
			if (!f.exists()) {
				//create the directory path
				if (!f.mkdirs()) {
					throw new IOException("Unable to create directory " + f);
				}
			}
			return;
		}

		if (!f.exists()) {
			final File parent = f.getParentFile();
			if (parent != null && parent.exists() == false) {
				parent.mkdirs();
			}
		}

		OutputStream out = new FileOutputStream(f);

		//easy - just copy the data over
		final byte[] buffer = new byte[TRANSFER_BUFFER_SIZE];
		try {
			for (int rd; (rd = in.read(buffer)) >= 0;) {
				out.write(buffer, 0, rd);
			}
		} finally {
			//ensure that we close our file output
			out.close();
		}
		in.close();
		
		if (f.length() != info._length) {
			//we were not able to collect the entire file
			throw new EOFException("Received " + f.length() + " of " + info._length + " bytes");
		}
		f.setLastModified(info._last_modified);
	}

	protected void reconstitutionFailed(final IOException e) throws IOException {
		//delete the file - it is useless
		getFile().delete();
	}

	public File getFile() throws IOException {
		return _local_file_path.getFile();
	}

	public boolean cleanupTemporaryFiles() {
		boolean result = (_local_file_path instanceof TempFilePath);
		if (result) {
			result = ((TempFilePath)_local_file_path).removeFile();
		}
		return result;
	}

	public static void addRedirectionPolicy(final FileRedirectionPolicy policy) {
		if (policy == null) {
			throw new NullPointerException("policy");
		}
		REDIRECTION_POLICIES.add(policy);
	}

	private static final long serialVersionUID = -8210637521763021316L;
}
