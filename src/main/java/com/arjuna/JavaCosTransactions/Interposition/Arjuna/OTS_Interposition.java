/*
 * Keeps the imported hierarchies in _head; present finds one by the Uid of its top-level action,
 * and garbageCollect drops those that have ended, both under this object's lock.
 */
package com.arjuna.JavaCosTransactions.Interposition.Arjuna;

import com.arjuna.JavaGandiva.Common.Uid;

import java.util.Vector;

import org.omg.CosTransactions.Status;

/**
 * The transaction hierarchies imported into this process.
 */

public class OTS_Interposition
{

/*
 * The hierarchy whose top-level action has this Uid, if any.
 */

protected synchronized InterposedHierarchy present (Uid actUid)
{
    // A linear search that returns the first match, so a duplicate Uid hides any later entries.
    for (InterposedHierarchy hierarchy : _head)
    {
	if (hierarchy.action().get_uid().equals(actUid))
	    return hierarchy;
    }

    return null;
}

/*
 * Drops the hierarchies whose top-level action has ended.
 */

protected synchronized void garbageCollect ()
{
    // Runs from the end, so removing an element does not shift the ones still to be checked.
    for (int i = _head.size() - 1; i >= 0; i--)
    {
	Status status = _head.elementAt(i).action().otsStatus();

	// Only these four statuses keep a hierarchy; any other status, StatusUnknown included, drops
	// it.
	if ((status != Status.StatusActive) && (status != Status.StatusMarkedRollback) &&
	    (status != Status.StatusPreparing) && (status != Status.StatusPrepared))
	    _head.removeElementAt(i);
    }
}

protected final Vector<InterposedHierarchy> _head = new Vector<InterposedHierarchy>();

}
