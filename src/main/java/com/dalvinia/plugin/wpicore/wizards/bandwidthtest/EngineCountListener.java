package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

/**
 * Receives the table whose requested engine count changed.
 */
interface EngineCountListener {
	/**
	 * Called when a {@link EngineSelectionTable} says the number of engine selection
	 * changed.  
	 * 
	 * @param engines the {@link EngineSelectionTable} instance.
	 */
	void requestEngineCountChanged(EngineSelectionTable engines);
}
