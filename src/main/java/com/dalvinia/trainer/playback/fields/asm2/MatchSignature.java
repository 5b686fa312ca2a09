package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.Utils;

/**
 * A quick & dirty utility class that detects when trainer has already
 * tried to do a match.
 */
class MatchSignature {

	public MatchSignature(HttpResponse response, String name_match) {
		_response = response;
		_name_match = name_match;
	}

	/**
	 * The name's bytes are kept one char per byte, so equal names give equal signatures.
	 */
	public MatchSignature(HttpResponse response, byte[] name_match) {
		this(response, new String(name_match, java.nio.charset.StandardCharsets.ISO_8859_1));
	}

	/**
	 * Two signatures are equal only for the very same response object. An equal but separate
	 * response is treated as a different match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof MatchSignature)) {
			return false;
		}
		final MatchSignature other = (MatchSignature) obj;
		if (this._response != other._response) {
			return false;
		}
		if (!Utils.equal(this._name_match, other._name_match)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the identity comparison of _response in equals().
		return System.identityHashCode(_response) ^ ((_name_match == null) ? 0 : _name_match.hashCode());
	}
	HttpResponse _response;
	String _name_match;
}
