package com.aldelix.trainer.server;

public class VistaSystem extends XPSystem
{
	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	VistaSystem() {
		// internal. prevent external instantiations through this call
	}

}
