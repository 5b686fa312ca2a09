/*
 * Hands out strictly increasing ids taken from the clock; when the clock has not passed the last
 * id, the last id plus one is used.
 */
package com.dalvinia.util;

public	class	UniqueIDGenerator
	{
	public UniqueIDGenerator() {
		this._last_id = System.currentTimeMillis();
	}

	public UniqueIDGenerator(long last_used_id) {
		this._last_id = last_used_id;
	}

	public synchronized long getNextID()
		{
		long	time = System.currentTimeMillis();
		if(time <= _last_id)
			{
			time = _last_id + 1;
			}

		_last_id = time;
		return _last_id;
		}

	private	long	_last_id=0;
	}
