/*
 * Ties a nested server transaction to the originator's subtransaction and, through _theTopLevel,
 * to the top of its hierarchy. The constructor finds that top by walking up parent controls and
 * registers this object with the originator's coordinator. Subtransaction callbacks then end the
 * nested server transaction through _theControl, while the Resource calls pass straight to
 * _theTopLevel. Nested server actions form a chain through _child, which add and abortChild walk
 * down.
 */
package com.arjuna.JavaCosTransactions.Interposition.Arjuna;

import com.arjuna.JavaCosTransactions.OTS_ServerControl;
import com.arjuna.OrbCommon.ORBInterface;

/*
 * Stands for a nested server transaction with the originator's
 * subtransaction: the end of that subtransaction ends the nested server
 * transaction, and as a Resource it drives the top-level server transaction
 * of its hierarchy.
 */

public class OTS_ServerNestedAction extends org.omg.CosTransactions._SubtransactionAwareResourceImplBase
{

public void commit_subtransaction (org.omg.CosTransactions.Coordinator parent) throws org.omg.CORBA.SystemException
{
    try
    {
	// Passing false keeps heuristics from being thrown; a marked transaction still ends in
	// rollback, and the TRANSACTION_ROLLEDBACK it throws reaches the caller.
	_theControl.getImplHandle().commit(false);
    }
    catch (org.omg.CosTransactions.HeuristicMixed | org.omg.CosTransactions.HeuristicHazard e)
    {  /* a nested commit reports none */
    }
}

public void rollback_subtransaction () throws org.omg.CORBA.SystemException
{
    _theControl.getImplHandle().rollback();
}

public org.omg.CosTransactions.Vote prepare () throws org.omg.CORBA.SystemException,
						      org.omg.CosTransactions.HeuristicMixed,
						      org.omg.CosTransactions.HeuristicHazard
{
    return _theTopLevel.prepare();
}

public void commit () throws org.omg.CORBA.SystemException, org.omg.CosTransactions.NotPrepared,
			     org.omg.CosTransactions.HeuristicRollback, org.omg.CosTransactions.HeuristicMixed,
			     org.omg.CosTransactions.HeuristicHazard
{
    _theTopLevel.commit();
}

public void rollback () throws org.omg.CORBA.SystemException,
    org.omg.CosTransactions.HeuristicCommit, org.omg.CosTransactions.HeuristicMixed,
    org.omg.CosTransactions.HeuristicHazard
{
    _theTopLevel.rollback();
}

public void commit_one_phase () throws org.omg.CORBA.SystemException, org.omg.CosTransactions.HeuristicHazard
{
    _theTopLevel.commit_one_phase();
}

public void forget () throws org.omg.CORBA.SystemException
{
    _theTopLevel.forget();
}

/*
 * Add a nested transaction below this one.
 */

public synchronized void add (OTS_ServerNestedAction action)
{
    // Appends at the bottom of the chain: after add(X) and then add(Y), X is this action's child
    // and Y is X's child.
    if (_child != null)
	_child.add(action);
    else
	_child = action;
}

/*
 * Remove a nested transaction below this one, rolling it back if it has
 * not finished.
 */

public synchronized void abortChild (OTS_ServerNestedAction action)
{
    // Walks down until it finds the action; only an unfinished one is rolled back, and unlinking
    // it also cuts off everything below it.
    if (_child == action)
    {
	org.omg.CosTransactions.Status childStatus = _child.otsStatus();

	if ((childStatus == org.omg.CosTransactions.Status.StatusActive) ||
	    (childStatus == org.omg.CosTransactions.Status.StatusMarkedRollback))
	    _child.rollback_subtransaction();

	// Disconnected so the object is no longer served through the ORB.
	ORBInterface.orb().disconnect(_child);
	_child = null;
    }
    else if (_child != null)
	_child.abortChild(action);
}

public synchronized OTS_ServerNestedAction child ()
{
    return _child;
}

public final synchronized org.omg.CosTransactions.Control control ()
{
    return _theControl;
}

public final org.omg.CosTransactions.Status otsStatus ()
{
    try
    {
	return _theControl.getImplHandle().get_status();
    }
    catch (org.omg.CORBA.SystemException e)
    {
	// A failed status query is reported as StatusUnknown rather than thrown, so abortChild does
	// not roll such a child back.
	return org.omg.CosTransactions.Status.StatusUnknown;
    }
}

public OTS_ServerNestedAction (org.omg.CosTransactions.Coordinator coordinator,
			       org.omg.CosTransactions.Terminator terminator,
			       OTS_ServerControl control)
{
    _theControl = control;
    _child = null;
    _theTopLevel = new OTS_ServerTopLevelAction();
    _theTopLevel._theControl = control;

    try
    {
	// Follows parent controls up to one that has none, so _theTopLevel drives the top-level server
	// transaction; a UserException such as Unavailable stops the walk at the last control reached.
	while (_theTopLevel._theControl.getParentControl() != null)
	    _theTopLevel._theControl = (OTS_ServerControl) _theTopLevel._theControl.getParentControl();
    }
    catch (org.omg.CORBA.UserException e)
    {
    }

    // Connected before registering, since registration hands this object to the remote
    // coordinator.
    ORBInterface.orb().connect(this);

    // If registration failed, no subtransaction callback will reach this object, so the server
    // transaction is rolled back at once.
    if (!registerSubTran(coordinator))
	_theControl.getImplHandle().rollback();
}

/*
 * Register this resource with the originator's subtransaction. Returns
 * false if that fails.
 */

protected boolean registerSubTran (org.omg.CosTransactions.Coordinator coordinator)
{
    try
    {
	// Any exception, checked or unchecked, counts as failure.
	coordinator.register_subtran_aware(this);

	return true;
    }
    catch (java.lang.Exception e)
    {
	return false;
    }
}

protected OTS_ServerNestedAction _child;
protected OTS_ServerControl _theControl;
protected OTS_ServerTopLevelAction _theTopLevel;

}
