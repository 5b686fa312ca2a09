package com.dalvinia.util.usage;

/**
 * A counter that can be kept in a map and incremented in place.
 */
class MutableInteger
{
	int _value;
}
