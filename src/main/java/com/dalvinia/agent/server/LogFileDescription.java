package com.dalvinia.agent.server;

import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.util.UUID;

/**
 * Identifies an agent log file by the headers it starts with: the test it was recorded for and
 * the controller's metric set it is to be merged into.
 */
public class LogFileDescription implements Serializable
{
	public LogFileDescription(String test_name, UUID test_id, int controller_metric_set_id, FileMetaInfo file)
	{
		_test_name = test_name;
		_test_id = test_id;
		_controller_metric_set_id = controller_metric_set_id;
		_file = file;
	}

	public String getTestName()
	{
		return _test_name;
	}

	public UUID getTestId()
	{
		return _test_id;
	}

	public int getControllerMetricSetId()
	{
		return _controller_metric_set_id;
	}

	public FileMetaInfo getFileInfo()
	{
		return _file;
	}

	/** @return the location of the log file on the agent's machine */
	public IFilePath getRemoteFileLocation()
	{
		return _file._path;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof LogFileDescription))
			return false;
		final LogFileDescription that = (LogFileDescription) o;
		return _controller_metric_set_id == that._controller_metric_set_id
			&& Utils.equal(_test_id, that._test_id)
			&& Utils.equal(_test_name, that._test_name)
			&& Utils.equal(_file, that._file);
	}

	@Override
	public int hashCode()
	{
		return (_test_id == null ? 0 : _test_id.hashCode()) ^ _controller_metric_set_id ^ (_file == null ? 0 : _file.hashCode());
	}

	@Override
	public String toString()
	{
		return _test_name + " (" + _test_id + ")";
	}

	public final String _test_name;
	public final UUID _test_id;
	public final int _controller_metric_set_id;
	private final FileMetaInfo _file;

	private static final long serialVersionUID = 4213978504631279941L;
}
