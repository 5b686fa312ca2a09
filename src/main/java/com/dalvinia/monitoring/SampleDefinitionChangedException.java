package com.dalvinia.monitoring;

/**
 * An exception indicating that the sample definition has been changed.
 * Usually, this exception is thrown as a result of a failed check on the sample ID
 * indicating that the active counter set has changed since the last check
 *
 */
public class SampleDefinitionChangedException
		extends PerformanceMonitorException
{

	/**
	 * This is a PerformanceMonitorException, so handlers that catch that type also catch this one.
	 */
	public SampleDefinitionChangedException() {
		super();
	}

	/**
	 * @param message
	 */
	public SampleDefinitionChangedException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public SampleDefinitionChangedException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public SampleDefinitionChangedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4299048489790947884L;

}
