/*
 * Holds a set of health flags and judges a recording healthy only when traffic was recorded, the
 * proxy check page and a resource it links were requested, and no SNI failure was seen.
 */
package com.aldelix.trainer.recorder;

import java.util.HashSet;
import java.util.Set;

public class RecordingHealth {
	public enum Flags {
		ANY_TRAFFIC_RECORDED,
		BROWSER_REQUESTED_PROXY_CHECK_PAGE,
		BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE,
		SNI_FAILURE_DETECTED
	}

	/**
	 * Returns the internal set itself, so flags callers add through it are what
	 * recordingWasHealthy reads.
	 */
	public Set<Flags> getHealthFlags() {
		return _flags;
	}
	
	public boolean recordingWasHealthy() {
		return getHealthFlags().contains(Flags.ANY_TRAFFIC_RECORDED) &&
			getHealthFlags().contains(Flags.BROWSER_REQUESTED_PROXY_CHECK_PAGE) &&
			getHealthFlags().contains(Flags.BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE) &&
			!getHealthFlags().contains(Flags.SNI_FAILURE_DETECTED);

	}

	private HashSet<Flags> _flags = new HashSet<Flags>();
}
