/*
 * Gives each object a fixed Uid at construction, read through get_uid; implementing ListElement
 * lets instances sit in a SimpleUidList such as allActions.
 */
package com.arjuna.JavaArjunaLite.Atomic;

import com.arjuna.JavaGandiva.Common.Uid;
import com.arjuna.JavaGandiva.Template.ListElement;

/**
 * An object known by its Uid.
 */

public class StateManager implements ListElement
    {
    public StateManager (Uid objUid)
	{
	_objUid = objUid;
	}

    public final Uid get_uid ()
	{
	return _objUid;
	}

    private final Uid _objUid;
    }
