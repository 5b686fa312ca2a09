package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;

import java.io.File;

/** Returns pre-defined file locations local to this computer. */
public enum SystemFileBase implements SimpleFilePath
  {
    /** The configuration directory */
    CONFIG
      {
        @Override
        String getLocalFileName()
          {return SystemProperties.getConfigFileLocation();}
      },
    /** The execution Java installation root */
    JAVA_HOME("java.home"),
    /** The location for local preference files */
    PREFERENCES
      {
        @Override
        String getLocalFileName()
          {return SystemProperties.getPreferencesFileLocation();}
      },
    /** The location where temporary files can be placed */
    TEMP_DIR("java.io.tmpdir"),
    /** The current user's home directory */
    USER_HOME("user.home"),
    /** The folder that this program's working directory set to */
    USER_WORKING_DIRECTORY("user.dir"),
    /** The file location for the default workspace */
    WORKSPACE
      {
        @Override
        String getLocalFileName()
          {return SystemProperties.getWorkspaceLocation();}
      };

    private SystemFileBase
      (
      )
      {_variable = name().toLowerCase();}

    private SystemFileBase
      (
        String variable
      )
      {_variable = variable;}


    /** Return the file for this location */
    @Override
    public File getFile()
      {
        return toFile(getLocalFileName());
      }

    static File toFile
      (
        String file_name
      )
      {
        if (file_name == null)
          {file_name = ".";} // fall back to the current directory
        return new File(file_name);
      }

    /** Overridden in a few enums that actually go to a different location than specified by the system */
    String getLocalFileName()
      {return System.getProperty(_variable);}

    /** Return the name of the variable, e.g. "${workspace}" */
    @Override
    public String toString()
      {return "${" + _variable + '}';}

    /** System property in {@link #getLocalFileName()} */
    private final String _variable;
  }
