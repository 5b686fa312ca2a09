package com.dalvinia.com;

import com.dalvinia.util.threads.RunnableDecorator;

/**
 * Decorates the Runnable of a thread so that the thread joins a COM apartment before it runs
 * (CoInitializeEx with the given COINIT flags) and leaves it afterwards.
 */
public class Apartment implements RunnableDecorator
{
	/**
	 * @param coinit the COINIT flags, e.g. COINIT_MULTITHREADED (0) | COINIT_DISABLE_OLE1DDE (4)
	 */
	public Apartment(int coinit)
	{
		_coinit = coinit;
	}

	public Runnable decorate(final Runnable r)
	{
		return new Runnable()
		{
			public void run()
			{
				final int hr = CoInitializeEx(0, _coinit);
				try
				{
					r.run();
				}
				finally
				{
					// S_OK and S_FALSE both take a reference that CoUninitialize gives back.
					if (hr >= 0)
					{
						CoUninitialize();
					}
				}
			}
		};
	}

	public int getCoinit()
	{
		return _coinit;
	}

	private static native int CoInitializeEx(int pvReserved, int dwCoInit);

	private static native void CoUninitialize();

	private final int _coinit;
}
