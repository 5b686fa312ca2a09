package com.dalvinia.trainer.playback.fields.parsers;

/**
 * Matches a terminator byte sequence one byte at a time across successive calls.
 */
public class ConfigurableTerminationDetector
{
	/**
	 *
	 * @param terminator the pattern to match
	 */
	public ConfigurableTerminationDetector(byte[] terminator)
	{
		_terminator = terminator;
		// -1 means no terminator byte has matched yet; the next byte is compared with element 0.
		_last_match_index = -1;
	}

	/**
	 *
	 * @param b the new byte to match with
	 * @return true if the terminator pattern has been satisfied.
	 */
	public boolean isTerminated(byte b)
	{
		if(b == _terminator[_last_match_index+1])
		{
			_last_match_index++;
			if(_last_match_index == _terminator.length-1)
			{
				return true;
			}
		}
		else
		{
			// Restart from the longest match that ends with b: the last len - 1 matched bytes and
			// b must equal the first len terminator bytes. For "--ab", "---ab" keeps "--".
			final int seen = _last_match_index + 1;
			_last_match_index = -1;
			for(int len = seen; len > 0 && _last_match_index < 0; len--)
			{
				int i = 0;
				while(i < len - 1 && _terminator[i] == _terminator[seen - len + 1 + i])
					i++;
				if(i == len - 1 && b == _terminator[len - 1])
					_last_match_index = len - 1;
			}
		}
		return false;
	}

	private byte[] _terminator;
	private int _last_match_index;
}
