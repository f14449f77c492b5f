package com.arjuna.JavaGandiva.Template;

import com.arjuna.JavaGandiva.Common.Uid;

/**
 * Lets any object stand in a SimpleUidList, under a Uid of its own.
 */

public class UidListElementWrapper implements ListElement
    {
    public UidListElementWrapper (Object value)
	{
	_value = value;
	}

    public Object value ()
	{
	return _value;
	}

    public Uid get_uid ()
	{
	return _uid;
	}

    private final Object _value;
    private final Uid _uid = new Uid();
    }
