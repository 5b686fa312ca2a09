package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A path to a file that can be sent to another machine and resolved there, on the machine that
 * resolves it.
 */
public interface IFilePath extends Serializable
{
	/** The file this path stands for on this machine; resolving it may create the file. */
	File getFile() throws IOException;
}
