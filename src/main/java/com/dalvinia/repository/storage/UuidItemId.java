package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;

import java.util.UUID;

/**
 * An item id made of a random UUID; its text form is the UUID's.
 */
public class UuidItemId implements RepositoryItemID
{
	/** A new, random id. */
	public UuidItemId()
	{
		this(UUID.randomUUID());
	}

	public UuidItemId(UUID uuid)
	{
		if (uuid == null)
			throw new NullPointerException("uuid");
		_uuid = uuid;
	}

	@Override
	public String asString()
	{
		return _uuid.toString();
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof UuidItemId && _uuid.equals(((UuidItemId) o)._uuid);
	}

	@Override
	public int hashCode()
	{
		return _uuid.hashCode();
	}

	@Override
	public String toString()
	{
		return asString();
	}

	private final UUID _uuid;
	private static final long serialVersionUID = 3027598440193659236L;
}
