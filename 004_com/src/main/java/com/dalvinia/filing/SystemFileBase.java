package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;

public enum SystemFileBase implements SimpleFilePath {
	//references the config file location from SystemProperties
	CONFIG() {
		@Override
		String getLocalFileName() {
			return SystemProperties.getConfigFileLocation();
		}
	},
	JAVA_HOME("java.home"),  //the directory from which *this* JVM is running
	//references the preferences location from SystemProperties
	PREFERENCES() {
		@Override
		String getLocalFileName() {
			return SystemProperties.getPreferencesFileLocation();
		}
	},
	TEMP_DIR("java.io.tmpdir"),
	USER_HOME("user.home"),
	USER_WORKING_DIRECTORY("user.dir"),
	//references the workspace location
	WORKSPACE() {
		@Override
		String getLocalFileName() {
			return SystemProperties.getWorkspaceLocation();
		}
	};

	private final String _variable;

	private SystemFileBase(String variable) {
		_variable = variable;
	}

	private SystemFileBase() {
		_variable = name().toLowerCase();
	}

	@Override
	public File getFile() {
		return toFile(getLocalFileName());
	}

	static File toFile(String path) {
		if (path == null) {
			path = ".";
		}
		return new File(path);
	}

	String getLocalFileName() {
		return System.getProperty(_variable);
	}

	@Override
	public String toString() {
		return new StringBuilder("${").append(_variable).append('}').toString();
	}
}
