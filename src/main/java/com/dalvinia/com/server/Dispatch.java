package com.dalvinia.com.server;

import com.dalvinia.com.LPLONG;

import org.eclipse.swt.internal.ole.win32.DISPPARAMS;

/**
 * IDispatch: an automation object implemented in Java.
 */
public interface Dispatch extends Unknown
{
	/** the IID of the interface and the argument count of each of its methods */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	InterfaceDefinition DEFINITION = new InterfaceDefinition(Unknown.DEFINITION, "{00020400-0000-0000-C000-000000000046}", 1, 3, 5, 8); //$NON-NLS-1$

	int GetTypeInfoCount();

	/**
	 * @return the type information, or null when none is offered
	 */
	TypeInfo GetTypeInfo(int iTInfo, short lcid) throws IndexOutOfBoundsException;

	/**
	 * @return one DISPID per name, -1 for each unknown name
	 */
	int[] GetIDsOfNames(String[] rgszNames, short lcid);

	int Invoke(int dispIdMember, short lcid, short wFlags, DISPPARAMS pDispParams, VariantTarget pVarResult, LPLONG puArgErr);
}
