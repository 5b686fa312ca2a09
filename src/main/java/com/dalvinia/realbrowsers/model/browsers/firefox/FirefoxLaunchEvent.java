package com.dalvinia.realbrowsers.model.browsers.firefox;

/**
 * The start or end of one Firefox launch, as tracked by {@link FirefoxLaunchTracker}.
 */
class FirefoxLaunchEvent
{
	/**
	 * @param time time of the event in milliseconds
	 * @param type whether the launch started or finished
	 */
	FirefoxLaunchEvent(long time, FirefoxLaunchEventType type)
	{
		_time = time;
		_type = type;
	}

	final long _time;
	final FirefoxLaunchEventType _type;
}
