package com.dalvinia.filing;

import java.io.File;

/**
 * A file path that resolves without touching the file system.
 */
public interface SimpleFilePath extends IFilePath
{
	@Override
	File getFile();
}
