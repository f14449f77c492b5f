/*
 * Acts as the server-side CosTransactions resource for an imported top-level transaction. It
 * registers itself with the remote coordinator and, when that coordinator drives completion,
 * forwards prepare, commit and rollback to the local OTS_ServerTransaction reached through the
 * held control. Each completion call pushes that local transaction onto the thread's action stack
 * before the local work and pops it afterwards. It then maps the local integer outcome to a
 * CosTransactions vote or heuristic exception. Nested server actions hang off a single child
 * field, with deeper nesting passed down that child, and finalize disconnects the child and
 * control from the ORB.
 */
package com.arjuna.JavaCosTransactions.Interposition.Arjuna;

import com.arjuna.JavaArjunaLite.Atomic.BasicAction;
import com.arjuna.JavaCosTransactions.OTS_ServerControl;
import com.arjuna.JavaCosTransactions.OTS_ServerTransaction;
import com.arjuna.JavaGandiva.Common.Uid;
import com.arjuna.OrbCommon.ORBInterface;

import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.Terminator;

public class OTS_ServerTopLevelAction extends org.omg.CosTransactions._ResourceImplBase
{

/**
 * This is the second phase of commit, so only a transaction already in PREPARED state is
 * committed; any other state raises NotPrepared after the stack is restored. A normal commit
 * outcome matches no case and returns quietly, while ABORTED and H_ROLLBACK both surface as
 * HeuristicRollback.
 */
public void commit () throws org.omg.CORBA.SystemException, org.omg.CosTransactions.NotPrepared,
			     org.omg.CosTransactions.HeuristicRollback, org.omg.CosTransactions.HeuristicMixed,
			     org.omg.CosTransactions.HeuristicHazard
{
    if (_theControl == null)
	throw new org.omg.CORBA.INVALID_TRANSACTION(0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    else
    {
	int outcome = 0;
	boolean prepared = false;
	OTS_ServerTransaction txDetails = (OTS_ServerTransaction) _theControl.getImplHandle();

	// The local transaction is made the thread's current action while it completes. It is popped
	// before any outcome exception is thrown, so the stack is balanced on those paths.
	com.arjuna.JavaArjunaLite.Thread.ThreadActionData.pushAction(txDetails);

	if (txDetails.status() == BasicAction.PREPARED)
	{
	    prepared = true;
	    outcome = txDetails.doPhase2Commit();
	}

	com.arjuna.JavaArjunaLite.Thread.ThreadActionData.popAction();

	if (!prepared)
	    throw new org.omg.CosTransactions.NotPrepared();

	switch (outcome)
	{
	    case BasicAction.ABORTED:
	    case BasicAction.H_ROLLBACK:
		throw new org.omg.CosTransactions.HeuristicRollback();
	    case BasicAction.H_MIXED:
		throw new org.omg.CosTransactions.HeuristicMixed();
	    case BasicAction.H_HAZARD:
		throw new org.omg.CosTransactions.HeuristicHazard();
	}
    }
}

/**
 * Runs both phases here: a commit or read-only vote leads to commit, and any other vote rolls back
 * and reports TRANSACTION_ROLLEDBACK with COMPLETED_YES. HeuristicMixed from prepare and
 * HeuristicRollback from commit are both reported as HeuristicHazard. NotPrepared and
 * HeuristicCommit are absorbed, and the method returns normally.
 */
public void commit_one_phase () throws org.omg.CORBA.SystemException, org.omg.CosTransactions.HeuristicHazard
{
    try
    {
	org.omg.CosTransactions.Vote outcome = prepare();

	if ((outcome == org.omg.CosTransactions.Vote.VoteCommit) || (outcome == org.omg.CosTransactions.Vote.VoteReadOnly))
	    commit();
	else
	{
	    rollback();

	    throw new org.omg.CORBA.TRANSACTION_ROLLEDBACK(0, org.omg.CORBA.CompletionStatus.COMPLETED_YES);
	}
    }
    catch (NotPrepared e1)
    {  /* shouldn't happen */
    }
    catch (HeuristicMixed e2)
    {  /* commit vote as rollback necessary */
	throw new org.omg.CosTransactions.HeuristicHazard();
    }
    catch (HeuristicRollback e3)
    {  /* commit vote as rollback necessary */
	throw new org.omg.CosTransactions.HeuristicHazard();
    }
    catch (HeuristicCommit e4)
    {  /* commit necessary */
    }
}

public void forget () throws org.omg.CORBA.SystemException
{  /* do nothing */
}

/*
 * Add a nested transaction.
 */

public synchronized void add (OTS_ServerNestedAction action)
{
    // Only one direct child is held, so a further nested action is handed to the existing child's
    // add rather than replacing it.
    if (_child != null)
	_child.add(action);
    else
	_child = action;
}

/*
 * Remove the nested transaction. It is only rolled back if it has not
 * already finished.
 */

public synchronized void abortChild (OTS_ServerNestedAction action)
{
    // Walks down the child chain until the matching action is found. That child is rolled back
    // unless it has already committed, rolled back or has no transaction, and is then disconnected
    // from the ORB and dropped. With no child at all, only a message is printed.
    if (_child != null)
    {
	if (_child == action)
	{
	    org.omg.CosTransactions.Status childStatus = _child.otsStatus();

	    // A child in one of these states is already finished, so it is only disconnected below.
	    if ((childStatus == org.omg.CosTransactions.Status.StatusRolledBack) ||
		(childStatus == org.omg.CosTransactions.Status.StatusCommitted) ||
		(childStatus == org.omg.CosTransactions.Status.StatusNoTransaction))
	    {
	    }
	    else
		_child.rollback_subtransaction();

	    // The child is disconnected from the ORB before the reference is cleared, so the ORB stops
	    // serving a servant that has left the hierarchy.
	    ORBInterface.orb().disconnect(_child);
	    _child = null;
	}
	else
	    _child.abortChild(action);
    }
    else
	System.err.println(decode(""));
}

/*
 * Returns a reference to the child action, if any.
 */

public synchronized OTS_ServerNestedAction child ()
{
    return _child;
}

/*
 * Return a reference to the transaction's control interface.
 */

public final synchronized org.omg.CosTransactions.Control control ()
{
    return _theControl;
}

public final Uid get_uid ()
{
    return _theUid;
}

/**
 * When the object is collected, the child and the control are disconnected from the ORB and all
 * references are cleared.
 */
public void finalize ()
{
    if (_child != null)
    {
	ORBInterface.orb().disconnect(_child);
	_child = null;
    }

    if (_theControl != null)
    {
	ORBInterface.orb().disconnect(_theControl);
	_theControl = null;
    }
    
    _theUid = null;
    _theCoordinator = null;
    _theTerminator = null;
}

/**
 * Returns StatusNoTransaction when no control is held, and StatusUnknown when asking the control
 * raises a CORBA system exception, so callers get a status instead of an exception.
 */
public final org.omg.CosTransactions.Status otsStatus ()
{
    try
    {
	if (_theControl != null)
	    return _theControl.getImplHandle().get_status();
	else
	    return org.omg.CosTransactions.Status.StatusNoTransaction;
    }
    catch (org.omg.CORBA.SystemException e1)
    {
	return org.omg.CosTransactions.Status.StatusUnknown;
    }
}

/**
 * Runs the local prepare with the thread stack set up and turns its integer result into a vote.
 * Any result not named in the switch becomes HeuristicHazard, so the coordinator is never handed
 * an unmapped value.
 */
public org.omg.CosTransactions.Vote prepare () throws org.omg.CORBA.SystemException,
						      org.omg.CosTransactions.HeuristicMixed,
						      org.omg.CosTransactions.HeuristicHazard
{
    if (_theControl == null)
	throw new org.omg.CORBA.INVALID_TRANSACTION(0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    else
    {
	OTS_ServerTransaction txDetails = (OTS_ServerTransaction) _theControl.getImplHandle();

	com.arjuna.JavaArjunaLite.Thread.ThreadActionData.pushAction(txDetails);

	int outcome = txDetails.doPrepare();

	com.arjuna.JavaArjunaLite.Thread.ThreadActionData.popAction();
	
	switch (outcome)
	{
	case BasicAction.PREPARE_OK:
	    return org.omg.CosTransactions.Vote.VoteCommit;
	case BasicAction.PREPARE_NOTOK:
	    return org.omg.CosTransactions.Vote.VoteRollback;
	case BasicAction.PREPARE_READONLY:
	    return org.omg.CosTransactions.Vote.VoteReadOnly;
	case BasicAction.HEURISTIC_MIXED:
	    throw new org.omg.CosTransactions.HeuristicMixed();
	default:
	    throw new org.omg.CosTransactions.HeuristicHazard();
	}
    }
}

/**
 * A prepared transaction goes through the phase-two abort, whose outcome may be heuristic. An
 * unprepared one is rolled back directly and counted as ABORTED, which matches no case and returns
 * normally. COMMITTED and H_COMMIT both mean the work was not undone and are reported as
 * HeuristicCommit.
 */
public void rollback () throws org.omg.CORBA.SystemException,
    org.omg.CosTransactions.HeuristicCommit, org.omg.CosTransactions.HeuristicMixed,
    org.omg.CosTransactions.HeuristicHazard
{
    if (_theControl == null)
	throw new org.omg.CORBA.INVALID_TRANSACTION(0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    else
    { 
	int outcome = 0;
	OTS_ServerTransaction txDetails = (OTS_ServerTransaction) _theControl.getImplHandle();
	
	com.arjuna.JavaArjunaLite.Thread.ThreadActionData.pushAction(txDetails);
	
	if (txDetails.status() == BasicAction.PREPARED)
	    outcome = txDetails.doPhase2Abort();
	else
	{
	    /*
	     * Not prepared, so the transaction may still be running: force an abort.
	     */
	    
	    txDetails.rollback();
	    
	    outcome = BasicAction.ABORTED;
	}
	
	com.arjuna.JavaArjunaLite.Thread.ThreadActionData.popAction();
	
	switch (outcome)
	{
	    case BasicAction.COMMITTED:
	    case BasicAction.H_COMMIT:
		throw new org.omg.CosTransactions.HeuristicCommit();
	    case BasicAction.H_MIXED:
		throw new org.omg.CosTransactions.HeuristicMixed();
	    case BasicAction.H_HAZARD:
		throw new org.omg.CosTransactions.HeuristicHazard();
	}
    }
}

/**
 * The control must not be null, because its transaction uid is copied first. The object is
 * connected to the ORB before registering, since the coordinator receives it as a resource
 * reference. If registration fails, the transaction is rolled back through the control's
 * terminator; a null terminator ends the constructor with no rollback.
 */
public OTS_ServerTopLevelAction (org.omg.CosTransactions.Coordinator coordinator,
				 org.omg.CosTransactions.Terminator terminator,
				 OTS_ServerControl control)
{
    _theControl = control;
    _child = null;
    _theUid = new Uid(control.getImplHandle().get_uid());
    _theCoordinator = coordinator;
    _theTerminator = terminator;

    ORBInterface.orb().connect(this);

    if (!registerResource(coordinator))
    {
	System.err.println(decode(""));

	if (_theControl != null)
	{
	    try
	    {
		Terminator term = _theControl.get_terminator();
		
		if (term == null)
		    return;
		
		term.rollback();
		term = null;
	    }
	    catch (Exception e)
	    {
		System.err.println(decode("")+e);
	    }
	}
    }
}

/**
 * Builds an action with a fresh uid and no control, coordinator or terminator, not connected to
 * the ORB and not registered. OTS_ServerStrictTopLevelAction attaches its control after calling
 * this.
 */
protected OTS_ServerTopLevelAction ()
{
    _theControl = null;
    _child = null;
    _theUid = new Uid();
    _theCoordinator = null;
    _theTerminator = null;
}

protected boolean registerResource (org.omg.CosTransactions.Coordinator coordinator)
{
    boolean result = false;

    /*
     * Register this resource with the coordinator. Without a coordinator, or if
     * registration fails, false is returned.
     */

    try
    {
	if (coordinator != null)
	{
	    coordinator.register_resource(this);

	    result = true;
	}
    }
    catch (org.omg.CosTransactions.Inactive e0)
    {
	result = false;
	
	System.err.println(decode(""));
    }
    catch (org.omg.CORBA.SystemException e1)
    {
	result = false;
	
	System.err.println(decode("")+e1);
    }
    
    return result;
}

/*
 * Messages are stored in encoded form; each character is XORed with a
 * repeating five-value key.
 */

private static String decode (String s)
{
    // Each character is combined with the key entry at its index modulo the key length, so with
    // five entries, index 7 uses the third entry.
    char[] chars = s.toCharArray();
    int[] key = { 34, 51, 32, 29, 65 };

    for (int i = 0; i < chars.length; i++)
	chars[i] = (char) (key[i % key.length] ^ chars[i]);

    return new String(chars);
}

/**
 * This is the head of the nested chain; it is read and changed under the object's lock through
 * add, abortChild and child.
 */
protected OTS_ServerNestedAction _child;
/**
 * All completion calls forward to the local transaction reached through this control. While it is
 * null, commit, prepare and rollback raise INVALID_TRANSACTION.
 */
protected OTS_ServerControl _theControl;
protected Uid _theUid;
protected org.omg.CosTransactions.Coordinator _theCoordinator;
protected org.omg.CosTransactions.Terminator _theTerminator;

}
