/*
 * Implements the coordinator and terminator operations for one action, served through an
 * ArjunaTransaction_Tie that is connected to the ORB at construction. commit and rollback end the
 * action through BasicAction and run registered synchronizations around a top-level end. Questions
 * about relations walk the parent chain, or compare Uids taken from other coordinators through
 * OTS_Utility. get_txcontext packs this transaction and its ancestors for another process, stamped
 * with the Arjuna.XID format id.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.ArjunaOTS.ArjunaTransaction;
import com.arjuna.ArjunaOTS.ArjunaTransactionOperations;
import com.arjuna.ArjunaOTS.ArjunaTransaction_Tie;
import com.arjuna.ArjunaOTS.UidCoordinator;
import com.arjuna.JavaArjunaLite.Atomic.BasicAction;
import com.arjuna.JavaCosTransactions.ArjunaOTS.Arjuna;
import com.arjuna.JavaGandiva.Common.Uid;
import com.arjuna.OrbCommon.ORBInterface;

import java.util.Vector;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationUnavailable;
import org.omg.CosTransactions.TransIdentity;
import org.omg.CosTransactions.otid_t;

/**
 * A transaction of this process: the action, and its coordinator and
 * terminator, served to others as one ArjunaTransaction.
 */

public class OTS_Transaction extends BasicAction implements ArjunaTransactionOperations
    {
    public OTS_Transaction (Uid actUid, OTS_Transaction parent, OTS_Control control)
	{
	super(actUid, parent);

	_control = control;
	// The Tie forwards remote calls to this object; OTS_Control uses this one reference as both
	// coordinator and terminator.
	_theReference = new ArjunaTransaction_Tie(this);

	ORBInterface.orb().connect(_theReference);
	}

    public synchronized void commit (boolean report_heuristics) throws HeuristicMixed, HeuristicHazard, SystemException
	{
	if (running())
	    {
	    if (parent() != null)
		doNestedEnd(status() == RUNNING, ((OTS_Transaction) parent())._theReference);
	    else
		{
		for (Synchronization sync : _synchronizations)
		    {
		    try
			{
			sync.before_completion();
			}
		    catch (SystemException e)
			{
			// A failed before_completion marks the action so that doPrepare rolls it back; the
			// remaining synchronizations are still called.
			preventCommit();
			}
		    }

		// PREPARE_READONLY has already left the action COMMITTED and every other result has
		// already rolled back, so only PREPARE_OK needs phase two.
		if (doPrepare() == PREPARE_OK)
		    doPhase2Commit();

		afterCompletion();
		}
	    }
	else if ((status() != ABORTED) && (status() != H_ROLLBACK))
	    throw new INVALID_TRANSACTION(0, CompletionStatus.COMPLETED_NO);

	switch (status())
	    {
	    case ABORTED:
	    case H_ROLLBACK:
		throw new TRANSACTION_ROLLEDBACK(0, CompletionStatus.COMPLETED_YES);
	    case H_MIXED:
		// With report_heuristics false, mixed and hazard outcomes return normally.
		if (report_heuristics)
		    throw new HeuristicMixed();
		break;
	    case H_HAZARD:
		if (report_heuristics)
		    throw new HeuristicHazard();
		break;
	    }
	}

    public synchronized void rollback () throws SystemException
	{
	// Does nothing once the action has ended, which lets the reaper call it on transactions that
	// finished on their own.
	if (running())
	    {
	    if (parent() != null)
		doNestedEnd(false, null);
	    else
		{
		doPhase2Abort();
		afterCompletion();
		}
	    }
	}

    public synchronized Status get_status () throws SystemException
	{
	switch (status())
	    {
	    case RUNNING:
		return Status.StatusActive;
	    case ABORT_ONLY:
		return Status.StatusMarkedRollback;
	    case PREPARING:
		return Status.StatusPreparing;
	    case PREPARED:
		return Status.StatusPrepared;
	    case COMMITTED:
	    case H_COMMIT:
		return Status.StatusCommitted;
	    case ABORTED:
	    case H_ROLLBACK:
		return Status.StatusRolledBack;
	    // H_MIXED and H_HAZARD map to StatusUnknown.
	    default:
		return Status.StatusUnknown;
	    }
	}

    public Status get_parent_status () throws SystemException
	{
	// A top-level transaction reports its own status.
	return ((parent() == null) ? get_status() : ((OTS_Transaction) parent()).get_status());
	}

    public Status get_top_level_status () throws SystemException
	{
	return topLevel().get_status();
	}

    public boolean is_same_transaction (Coordinator tc) throws SystemException
	{
	return get_uid().equals(uidOf(tc));
	}

    public boolean is_related_transaction (Coordinator tc) throws SystemException
	{
	UidCoordinator other = OTS_Utility.getUidCoordinator(tc);

	// Two transactions are related when they share a top-level Uid string; a coordinator that
	// yields no UidCoordinator is never related.
	return (other != null) && topLevelUid().equals(other.topLevelUid());
	}

    /**
     * A transaction is an ancestor and a descendant of itself.
     */

    public boolean is_ancestor_transaction (Coordinator tc) throws SystemException
	{
	// True when tc descends from this transaction, which is the question put to tc.
	return tc.is_descendant_transaction(_theReference);
	}

    public boolean is_descendant_transaction (Coordinator tc) throws SystemException
	{
	Uid other = uidOf(tc);

	// Walks from this action up through its parents, so tc matches either this action or any of
	// its ancestors.
	for (BasicAction action = this; action != null; action = action.parent())
	    {
	    if (action.get_uid().equals(other))
		return true;
	    }

	return false;
	}

    public boolean is_top_level_transaction () throws SystemException
	{
	return (parent() == null);
	}

    public int hash_transaction () throws SystemException
	{
	return get_uid().hashCode();
	}

    public int hash_top_level_tran () throws SystemException
	{
	return topLevel().hash_transaction();
	}

    public synchronized RecoveryCoordinator register_resource (Resource r) throws Inactive, SystemException
	{
	checkRunning();
	add(r);

	// No RecoveryCoordinator is made, so callers always get null.
	return null;
	}

    public synchronized void register_synchronization (Synchronization sync) throws Inactive, SynchronizationUnavailable, SystemException
	{
	checkRunning();

	// Only a top-level commit or rollback runs synchronizations, so a nested action refuses them.
	if (parent() != null)
	    throw new SynchronizationUnavailable();

	_synchronizations.addElement(sync);
	}

    public synchronized void register_subtran_aware (SubtransactionAwareResource r) throws Inactive, NotSubtransaction, SystemException
	{
	checkRunning();

	// Only a nested end tells resources of a subtransaction's outcome, so a top-level action
	// refuses them.
	if (parent() == null)
	    throw new NotSubtransaction();

	addSubtranAware(r);
	}

    public synchronized void rollback_only () throws Inactive, SystemException
	{
	checkRunning();
	preventCommit();
	}

    public String get_transaction_name () throws SystemException
	{
	return uid();
	}

    public Control create_subtransaction () throws Inactive, SystemException
	{
	checkRunning();

	// The new control nests under both this transaction and its control.
	return OTS_Factory.create_subtransaction(_control, this);
	}

    /**
     * The context that carries this transaction to another process: its
     * parents go from the immediate one outwards.
     */

    public synchronized PropagationContext get_txcontext () throws Inactive, SystemException
	{
	checkRunning();

	Vector<TransIdentity> parents = new Vector<TransIdentity>();
	OTS_Transaction top = this;

	// Example: for C nested in B nested in A, parents is [B, A], the current identity is C's, and
	// the timeout is A's.
	while (top.parent() != null)
	    {
	    top = (OTS_Transaction) top.parent();
	    parents.addElement(top.identity());
	    }

	return new PropagationContext(top._timeout, identity(), parents.toArray(new TransIdentity[0]));
	}

    public String uid () throws SystemException
	{
	return get_uid().stringForm();
	}

    public String topLevelUid () throws SystemException
	{
	return topLevel().uid();
	}

    private void checkRunning () throws Inactive
	{
	if (!running())
	    throw new Inactive();
	}

    private void afterCompletion ()
	{
	// The status is read once after the end, and every synchronization gets the same value; their
	// failures are ignored.
	Status status = get_status();

	for (Synchronization sync : _synchronizations)
	    {
	    try
		{
		sync.after_completion(status);
		}
	    catch (SystemException e)
		{
		}
	    }
	}

    private TransIdentity identity ()
	{
	// The otid is built from the Uid's string form, and the format id lets OTS_FactoryCreators
	// route the imported context.
	otid_t otid = OTS_Utility.uidToOtid(uid());

	otid.formatID = Arjuna.XID();

	return new TransIdentity(_theReference, _theReference, otid);
	}

    private OTS_Transaction topLevel ()
	{
	BasicAction action = this;

	while (action.parent() != null)
	    action = action.parent();

	// The cast holds because the constructor accepts only an OTS_Transaction as parent, so every
	// ancestor is one.
	return (OTS_Transaction) action;
	}

    private static Uid uidOf (Coordinator coord)
	{
	return OTS_Utility.getUid(OTS_Utility.getUidCoordinator(coord));
	}

    final ArjunaTransaction _theReference;

    /* The timeout given to the reaper, which the contexts carry. */

    int _timeout = 0;

    private final OTS_Control _control;
    private final Vector<Synchronization> _synchronizations = new Vector<Synchronization>();
    }
