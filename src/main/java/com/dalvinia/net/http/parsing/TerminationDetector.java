package com.dalvinia.net.http.parsing;

/**
 * Detects line terminators in a stream of bytes given one at a time. A terminator is CRLF, LFCR,
 * or a CR or LF alone. A lone CR or LF is only known to be complete when the next byte arrives;
 * that byte is then not part of the terminator ({@link #isLastByteExtra()}). Two terminators in a
 * row (an empty line) are reported by {@link #isDoubleTerminated()}.
 */
public class TerminationDetector {

	public TerminationDetector() {
		reset();
	}

	public void reset() {
		_pending = 0;
		_count = 0;
		_extra = false;
		_double = false;
	}

	/**
	 * @return true when the byte completes a terminator.
	 */
	public boolean isTerminatorDetected(byte b) {
		_extra = false;
		_double = false;
		final boolean is_terminator_byte = (b == CR || b == LF);
		if (_pending != 0) {
			final byte pending = _pending;
			_pending = 0;
			if (is_terminator_byte && b != pending) {
				// CRLF or LFCR
				_count++;
			} else if (is_terminator_byte) {
				// CR CR or LF LF: two terminators
				_count += 2;
			} else {
				// a lone CR or LF, ended by a byte that is not part of it
				_count++;
				_extra = true;
			}
			_double = _count >= 2;
			if (_extra) {
				// the extra byte is content, so the next terminator ends a non-empty line
				_count = 0;
			}
			return true;
		}
		if (is_terminator_byte) {
			_pending = b;
			return false;
		}
		_count = 0;
		return false;
	}

	/** @return true when the byte that completed the terminator is not part of it. */
	public boolean isLastByteExtra() {
		return _extra;
	}

	/** @return true when the terminator just detected directly followed another one. */
	public boolean isDoubleTerminated() {
		return _double;
	}

	private static final byte CR = '\r';
	private static final byte LF = '\n';

	private byte _pending;
	private int _count;
	private boolean _extra;
	private boolean _double;
}
