/*
 * Contract for the entries of SimpleUidList: each element yields its own Uid.
 */
package com.arjuna.JavaGandiva.Template;

import com.arjuna.JavaGandiva.Common.Uid;

/**
 * What a SimpleUidList holds: anything that has a Uid.
 */

public interface ListElement
    {
    public Uid get_uid ();
    }
