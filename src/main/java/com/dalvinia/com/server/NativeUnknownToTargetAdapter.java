package com.dalvinia.com.server;

/**
 * A natively created IUnknown whose QueryInterface, AddRef and Release go to an
 * {@link UnknownTarget}; it gives an object an IUnknown identity of its own.
 */
public class NativeUnknownToTargetAdapter extends NativeUnknown implements MethodTable<Unknown>
{
	static
	{
		initNativeUnknownMethods(UnknownTarget.class);
	}

	public NativeUnknownToTargetAdapter(UnknownTarget target)
	{
		if (target == null)
		{
			throw new NullPointerException("target"); //$NON-NLS-1$
		}
		_target = target;
		createVtbl(target);
	}

	/**
	 * Creates the native vtbl calling target.
	 */
	protected native void createVtbl(UnknownTarget target);

	/** {@inheritDoc} */
	public synchronized native void dispose();

	public int AddRef()
	{
		return _target.AddRef();
	}

	public int Release()
	{
		return _target.Release();
	}

	public InterfaceDefinition<Unknown> getDefinition()
	{
		return Unknown.DEFINITION;
	}

	public UnknownTarget getTarget()
	{
		return _target;
	}

	private static native void initNativeUnknownMethods(Class<UnknownTarget> clazz);

	private final UnknownTarget _target;
}
