package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * A <code>{@link SerializableFile.FileRedirectionPolicy}</code> implementation which causes
 * resources bundled with the application code to be overwritten on reboot by files we let
 * Windows create temporarily and then specify the "live" target of on restart (via the 
 * "PendingFileRenameOperations" registry value).
 * 
 * Files provided for other reasons are not redirected.
 */
public class OverwriteApplicationFilesOnRebootPolicy implements SerializableFile.FileRedirectionPolicy {
	/**
	 * Opens the key under HKEY_LOCAL_MACHINE. Failure surfaces here as IOException, before any
	 * redirection is attempted.
	 */
	public OverwriteApplicationFilesOnRebootPolicy() throws IOException {
		// 3 = query value | set value access
		_session_manager_key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey("SYSTEM\\CurrentControlSet\\Control\\Session Manager",
				3);
	}
	
	@Override
	public IFilePath redirectIncomingFile(IFilePath localpath, FileMetaInfo remoteinfo) throws IOException {
		if (!(getRoot(localpath) instanceof UtilsClasspath)) return null;
		File target_file = localpath.getFile();
		if (!target_file.exists()) return null;
		if (!remoteinfo.fromExistantFile()) throw new IOException("delete on restart not supported at this time");
		String name = target_file.getName();
		// Splits at the last dot: "app.jar" gives "app" and ".jar". A name with no dot keeps it
		// whole with an empty suffix.
		int dot = name.lastIndexOf('.');
		if (dot < 0) dot = name.length();
		String prefix = name.substring(0, dot);
		String suffix = name.substring(dot);
		FilePath upgrade_folder = null;
		String upgrade_folder_name = SystemProperties.getInstance().getUpgradeFileTempFolder();
		// With no configured folder, null is passed and TempFilePath picks the location.
		if (upgrade_folder_name != null) upgrade_folder = new FilePath(upgrade_folder_name);
		TempFilePath newfilepath = new TempFilePath(prefix, suffix, false, upgrade_folder);
		registerRedirection(newfilepath.getFile(), target_file);
		return newfilepath;
	}
	
	/**
	 * Adds a path to the "PendingFileRenameOperations" registry entry, which results in a rename of the
	 * source file to the targetfile on restart. Note that the names are unique, so it should be OK
	 * to just append to what's already there.
	 */
	private void registerRedirection(File source, File target) throws IOException {
		ArrayList<String> active_redirections;
		try {
			active_redirections = _session_manager_key.getMultiStringValue(PARAM_PENDING_RENAME_OPERATIONS);
		} catch (NoSuchElementException nsee) {
			// A missing value is reported as NoSuchElementException and starts a fresh list.
			active_redirections = new ArrayList<String>(2);		// value didn't exist, create it now
		}
		// Entries must come in pairs, source then target. "\??\" gives the NT path form, and the
		// "!" before the target marks an existing file to be replaced.
		active_redirections.add("\\??\\" + source.getCanonicalPath());
		active_redirections.add("!\\??\\" + target.getCanonicalPath());
		_session_manager_key.setMultiStringValue(PARAM_PENDING_RENAME_OPERATIONS, active_redirections);
	}
	
	/**
	 * Follows _base links until the first path that is not a FilePath.
	 */
	private static IFilePath getRoot(IFilePath path) {
		while (path instanceof FilePath) {
			path = ((FilePath)path)._base;
		}
		return path;
	}
	
	private final RegistryKey _session_manager_key;
	private static final String PARAM_PENDING_RENAME_OPERATIONS = "PendingFileRenameOperations";
}
