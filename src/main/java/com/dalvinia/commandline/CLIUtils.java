package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.repository.WptRepository;

import java.io.File;

/**
 * Static utilities to support CLI handlers.
 */
public final class CLIUtils {
	
	private CLIUtils(){
		// private constructor to prohibit instantiation
	}
	
	/**
	 * Opens a repository.
	 */
	public static WptRepository OpenRepository(File file){
		// Returns null when the file is missing or cannot be opened for any reason. The user sees
		// a stdout message, and the exception goes to the debug log.
		if (!file.exists()){
			System.out.println("File does not exist: " + file.getAbsolutePath());
			return null;
		}
		try {
			return WptRepository.openExistingRepository(file,null);
		}
		catch(Exception e){
			Debug.log.out("ReplayHandler.execute() - unable to open file",e);
			System.out.println("Unable to open file: " + file.getAbsolutePath());
			return null;
		}
	}
	
}
