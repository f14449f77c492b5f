/*
 * Lets any object act as a ListElement by pairing it with a Uid that is made only when get_uid is
 * first called.
 */
package com.arjuna.JavaGandiva.Template;

import com.arjuna.JavaGandiva.Common.Uid;

/**
 * Lets any object stand in a SimpleUidList, under a Uid of its own, made when first asked for.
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

    /**
     * Synchronized so that two threads calling this for the first time receive the same Uid
     * instance.
     */
    public synchronized Uid get_uid ()
	{
	if (_uid == null)
	    _uid = new Uid();

	return _uid;
	}

    private final Object _value;
    private Uid _uid = null;
    }
