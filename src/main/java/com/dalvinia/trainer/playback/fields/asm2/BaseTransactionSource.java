package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base type defining common functionality shared between implementations
 * of possible sources of extractable/assignable attributes for a transaction.
 */
public abstract class BaseTransactionSource
	implements TransactionSource
{

	@Override
	public URL getUrl() throws MalformedURLException
	{
		HttpTransaction txn = getTransaction();
		// Null when there is no transaction. A full URL that cannot be parsed raises
		// MalformedURLException.
		if (txn == null)
		{
			return null;
		}
		return new URL(txn.getRequest().getFullURL(txn.isSecure()));
	}
}
