/*
 * Builds identifiers as three hex fields joined by colons and compares them only by that string,
 * so a Uid rebuilt from its string form equals the original.
 */
package com.arjuna.JavaGandiva.Common;

import java.util.Random;

/**
 * A unique identifier. Its string form is made of a number chosen at
 * random for this process, the time of creation and a counter, so Uids
 * made in different processes differ too.
 */

public class Uid
    {
    public Uid ()
	{
	_value = Long.toHexString(processId) + ":" + Long.toHexString(System.currentTimeMillis())
	    + ":" + Integer.toHexString(nextNumber());
	}

    public Uid (String uidString)
	{
	_value = uidString;
	}

    public Uid (Uid copyFrom)
	{
	_value = copyFrom._value;
	}

    public static Uid nullUid ()
	{
	return new Uid("0:0:0");
	}

    public String stringForm ()
	{
	return _value;
	}

    public boolean equals (Object obj)
	{
	return (obj instanceof Uid) && _value.equals(((Uid) obj)._value);
	}

    public int hashCode ()
	{
	return _value.hashCode();
	}

    public String toString ()
	{
	return _value;
	}

    private static synchronized int nextNumber ()
	{
	// Incremented under the class lock, so two Uids made in the same millisecond still differ.
	return ++counter;
	}

    private final String _value;

    /**
     * Masked to be non-negative.
     */
    private static final long processId = new Random().nextLong() & Long.MAX_VALUE;
    private static int counter = 0;
    }
