/*
 * Turns an incoming propagation context into a local control for strict interposition, keeping
 * interposed hierarchies in the inherited list, keyed by the current transaction's id.
 * setupHierarchy, synchronized on the singleton, first calls the inherited garbageCollect. It then
 * reuses a matching hierarchy, returning its child's control if one exists or else the top-level
 * control, or builds a new hierarchy. For a context with parents, the new hierarchy has a purely
 * local top-level with a subtransaction that gets the remote coordinator; otherwise the top-level
 * itself registers.
 */
package com.arjuna.JavaCosTransactions.Interposition.Strict;

import com.arjuna.JavaCosTransactions.Interposition.Arjuna.InterposedHierarchy;
import com.arjuna.JavaCosTransactions.Interposition.Arjuna.OTS_Interposition;
import com.arjuna.JavaCosTransactions.OTS_ServerControl;
import com.arjuna.JavaCosTransactions.OTS_Utility;
import com.arjuna.JavaGandiva.Common.Uid;

public class OTS_StrictInterposition extends OTS_Interposition
{

protected org.omg.CosTransactions.Control checkHierarchy (InterposedHierarchy current,
							  org.omg.CosTransactions.PropagationContext createFrom)
{
    return null;
}

/**
 * Every call goes through the one static instance, so the lock on setupHierarchy serialises all
 * hierarchy creation.
 */
public static org.omg.CosTransactions.Control create (org.omg.CosTransactions.PropagationContext createFrom)
{
    return _instance.setupHierarchy(createFrom);
}

protected org.omg.CosTransactions.Control createHierarchy (org.omg.CosTransactions.PropagationContext createFrom,
							   Uid otid)
{
    org.omg.CosTransactions.Coordinator theCoordinator = null;
    org.omg.CosTransactions.Terminator theTerminator = null;
    org.omg.CosTransactions.Control theControl = null;
    OTS_ServerStrictTopLevelAction topLevel = null;
    org.omg.CosTransactions.TransIdentity currentTx = createFrom.currentTransaction;

    theCoordinator = currentTx.coord;
    theTerminator = currentTx.term;
    
    // For example, a context with one parent builds a local top-level under a new uid with no
    // remote links, then a subtransaction of it under the imported otid. Only that nested action
    // receives the remote coordinator and terminator, and its control is returned.
    if (createFrom.parents.length > 0) // nested transaction
    {
	/*
	 * Create an internal top-level to act as the parent for the nested action.
	 */

	Uid newTxId = new Uid();
	OTS_ServerControl topControl = new OTS_ServerControl(newTxId, null, null);
	
	// The one-argument constructor is used so that the local parent is not registered with the
	// remote coordinator.
	topLevel = new OTS_ServerStrictTopLevelAction(topControl);

	// The cast requires create_subtransaction on an OTS_ServerControl to return an
	// OTS_ServerControl.
	OTS_ServerControl subControl = (OTS_ServerControl) topControl.create_subtransaction(otid);
	OTS_ServerStrictNestedAction nested = new OTS_ServerStrictNestedAction(theCoordinator,
									       theTerminator,
									       subControl);

	theControl = subControl;

	newTxId = null;
	topControl = null;
	subControl = null;
	nested = null;
    }
    else
    {
	/*
	 * Top-level case.
	 */

	OTS_ServerControl topControl = new OTS_ServerControl(otid, null, null);
	
	topLevel = new OTS_ServerStrictTopLevelAction(theCoordinator, theTerminator, topControl);
	theControl = topControl;

	topControl = null;
    }

    // The hierarchy records the top-level action; in the nested case, the returned control belongs
    // to the subtransaction instead.
    InterposedHierarchy current = new InterposedHierarchy(topLevel);

    _head.add(current);
	
    current = null;
    topLevel = null;
    
    currentTx = null;
    theCoordinator = null;
    theTerminator = null;

    return theControl;
}

protected OTS_StrictInterposition ()
{
}

public synchronized org.omg.CosTransactions.Control setupHierarchy (org.omg.CosTransactions.PropagationContext createFrom) throws org.omg.CORBA.SystemException
{
    super.garbageCollect();

    org.omg.CosTransactions.Control theControl = null;
    org.omg.CosTransactions.TransIdentity currentTx = createFrom.currentTransaction;
    // The otid converted to a Uid is both the lookup key and the id passed to createHierarchy.
    Uid otid = OTS_Utility.otidToUid(currentTx.otid);
    InterposedHierarchy current = present(otid);

    if (current == null)
    {
	theControl = createHierarchy(createFrom, otid);
    }
    else
    {
	// When a nested child is attached, its control is handed back rather than the top-level's.
	if (current.action().child() != null)
	{
	    // existing child

	    theControl = current.action().child().control();
	}
	else
	    theControl = current.action().control();
    }

    otid = null;
    current = null;

    return theControl;
}

private static OTS_StrictInterposition _instance = new OTS_StrictInterposition();

}
