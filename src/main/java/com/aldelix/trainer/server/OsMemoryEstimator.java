package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;

/**
 * Fallback memory estimator class. Delegates to the platform iSystem when the SUN management bean is not available.
 */
class OsMemoryEstimator {
	public int getHostMemoryUsage() throws Exception {
		return _system.getHostMemoryUsage();
	}
	protected iSystem getSystem() { return _system; }
	/**
	 * Resolved once, when the estimator is created.
	 */
	private final iSystem _system = SystemFactory.getInstance().getSystem();

	/**
	 * Chosen once at class initialisation. It is the bean-based estimator when the bean class and
	 * both methods resolve, and the plain iSystem delegate otherwise.
	 */
	private static final OsMemoryEstimator INSTANCE;
	static {
		OsMemoryEstimator ome;
		try {
			ome = new OsBeanMemoryEstimator();
		} catch (Exception ex) {
			Debug.log.out("OsMemoryEstimator - unable to access management bean on this platform, will use fallback counter", ex);
			ome = new OsMemoryEstimator();
		}
		INSTANCE = ome;
	}

	public static OsMemoryEstimator getInstance() { return INSTANCE; }
}
