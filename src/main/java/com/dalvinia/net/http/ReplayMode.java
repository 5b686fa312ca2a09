package com.dalvinia.net.http;

/**
 * Whether a replay runs with a user who can answer prompts (e.g. in the GUI) or unattended.
 */
public enum ReplayMode {
	INTERACTIVE,
	UNATTENDED
}
