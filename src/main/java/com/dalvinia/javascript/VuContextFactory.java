package com.dalvinia.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * This is the factory that creates a {@link TimeLimitedExecutionContext}
 * for all virtual users, replacing the default context factory built into
 * Rhino.
 * <p>The time-limited execution context stops scripts that run too long,
 * for example because of infinite loops.
 * <p>Code must call {@link #enterVuContext()}, run the script,
 * and then call {@link #exitVuContext()}, preferably in a finally block.
 */
public class VuContextFactory extends ContextFactory {

	/**
	 * This must be called on the thread on which the script will be run. The
	 * matching call to {@link #exitVuContext()} should be in a
	 * <code>finally</code> block to protect against runaway contexts. This method
	 * conforms to the requirements of the Context/ContextFactory classes.
	 * 
	 * @return The execution context that the script should run in.
	 */
	public static Context enterVuContext() {
		Context context = Context.getCurrentContext();

		if (context == null) {
			context = INSTANCE.enterContext();
		} else {
			// Re-entering an existing context raises its entry count, so each enter needs exactly
			// one exit.
			context = INSTANCE.enterContext(context);
		}

		// Let scripts load classes visible to this class's loader.
		context.setApplicationClassLoader(VuContextFactory.class.getClassLoader());

		return context;
	}

	/**
	 * Exit the context of the current thread. This call pairs up with
	 * {@link #enterVuContext()}. This method
	 * conforms to the requirements of the Context/ContextFactory classes.
	 */
	public static void exitVuContext() {
		Context.exit();
	}

	/**
	 * Overridden so that we can return a {@link TimeLimitedExecutionContext}
	 * instead of the default {@link Context}.
	 * 
	 * @return New Context instance to be associated with the current thread.
	 */
	@Override
	protected Context makeContext() {
		Context context = new TimeLimitedExecutionContext();

		// Debug data is not generated, to save work
		context.setGeneratingDebug(false);
		// highest optimization level
		context.setOptimizationLevel(9);
		
		// Lets the context check periodically how long the script has been running,
		// so it can stop scripts that take too long.
		context.setInstructionObserverThreshold(100000);

		return context;
	}

	public static VuContextFactory INSTANCE = new VuContextFactory();

	// install this factory as Rhino's global context factory
	static {
		// Installed once when the class loads. Rhino allows its global factory to be set only
		// once.
		ContextFactory.initGlobal(new VuContextFactory());
	}
}
