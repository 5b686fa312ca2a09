package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpTransaction;

import java.nio.ByteBuffer;

/**
 * Writes a message (possibly rewritten on the way, e.g. by filters) into buffers, piece by piece.
 */
public interface HttpAssembler<M extends HttpMessage> {

	/** Set the message to write for the given transaction. */
	void setMessage(M message, HttpTransaction txn);

	/** @return the message being written. */
	M getMessage();

	/** Prepare the writing of the message from its first byte. */
	void init() throws OutOfDataError;

	/** @return true when a message was set and prepared. */
	boolean isInitialized();

	/**
	 * Write the next bytes of the message into the buffer.
	 * @return the number of bytes written.
	 */
	int writeBytes(ByteBuffer buffer);

	/** @return the length of the whole message as written. */
	int getTotalBytes();

	/** @return the number of bytes written so far. */
	int getBytesWritten();

	/** @return true when the whole message was written. */
	boolean isComplete();

	/** @return the number of messages held (written one after the other). */
	int countHeldMessages();

	/** @return the message at the index as it was written. */
	M captureWrittenMessage(int message);

	/** @return the index of the message that the others were derived from, -1 for none. */
	int captureIndexOfBaseMessage();
}
