package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * Replaces a part of a recorded message (its target) with a value computed at replay time.
 * The message segment is 0 for the start-line, 1 for the headers and 2 for the body;
 * filters are resolved by ascending priority.
 */
public interface HttpFilter extends Actor, Cloneable {

	/** @return the message segment the filter target lies in (0 start-line, 1 headers, 2 body). */
	int getMessageSegment();

	/** @return the resolution priority of the filter. */
	int getPriority();

	/** Locate the part of the recorded message that this filter replaces. */
	FilterTarget mapFilter(HttpMessage message);

	/** @return the bytes that replace the target in the message being written. */
	byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map,
			FilterDataBuffer buffer, FilterTarget target) throws OutOfDataError;

	/** @return the user variable the filter reads, or null. */
	String getVariableName();

	/** @return true when the filter takes its values from the given dataset. */
	boolean isUsing(DataSet dataset);

	/** @return true when this filter carries the given tag. */
	boolean isTagged(String tag);

	/** @return the id of a transaction that must complete first, 0 for none. */
	int getPrerequisiteTransactionID();

	void setPrerequisiteTransactionID(int id);

	/** @return a data source that produces the recorded bytes that this filter replaces. */
	DataSource convertToDataSource(byte[] recorded_bytes, int offset, int length);

	Object clone() throws CloneNotSupportedException;
}
