package com.dalvinia.com.server;

/**
 * IROTData implemented in Java.
 */
public interface ROTData extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{f29f6bc0-5021-11ce-aa15-00006901293f}", 3); //$NON-NLS-1$

	/**
	 * @return the data identifying the object in the running object table, at most cbMax bytes,
	 *         or null when there is none
	 */
	byte[] GetComparisonData(int cbMax);
}
