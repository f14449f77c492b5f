/*
 * Serves a transaction's Control through the ORB from the moment it is built. A local control
 * creates its OTS_Transaction and takes that transaction's reference as both coordinator and
 * terminator; a proxy control is given a remote coordinator and terminator. Local controls, and
 * proxies that have a Uid, are listed in allControls until destroy removes them. destroy also
 * drops a held transaction from BasicAction.allActions and the ORB.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.ArjunaOTS.ActiveTransaction;
import com.arjuna.ArjunaOTS.Destroyed;
import com.arjuna.ArjunaOTS._ActionControlImplBase;
import com.arjuna.JavaArjunaLite.Atomic.BasicAction;
import com.arjuna.JavaGandiva.Common.Uid;
import com.arjuna.JavaGandiva.Template.ListElement;
import com.arjuna.JavaGandiva.Template.SimpleUidList;
import com.arjuna.OrbCommon.ORBInterface;

import org.omg.CORBA.SystemException;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.NotSubtransaction;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.Unavailable;

/**
 * A Control: either of a transaction of this process, or of one that
 * lives elsewhere, known by its coordinator and terminator.
 */

public class OTS_Control extends _ActionControlImplBase implements ListElement
    {
    /*
     * The controls of local transactions and the proxies, by the Uid of
     * their transaction, until destroyed. Server controls stay out: they
     * share the Uid of the transaction they import, which may be local.
     */

    public static SimpleUidList allControls = new SimpleUidList();

    /**
     * A control of a new local transaction, nested in parentTran unless
     * that is null.
     */

    public OTS_Control (Control parentCon, OTS_Transaction parentTran)
	{
	this(parentCon);

	// The new transaction is given this control, and setTransaction copies its reference and Uid
	// into the control before the control is listed, so the listed entry already has its Uid.
	setTransaction(new OTS_Transaction(new Uid(), parentTran, this));
	allControls.push(this);
	}

    public OTS_Control (Coordinator coord, Terminator term)
	{
	this(coord, term, null, null);
	}

    public OTS_Control (Coordinator coord, Terminator term, Control parentCon, Uid actUid)
	{
	this(parentCon);

	_theCoordinator = coord;
	_theTerminator = term;
	_theUid = actUid;

	// A proxy without an actUid has a null Uid and is left out of allControls.
	if (actUid != null)
	    allControls.push(this);
	}

    protected OTS_Control (Control parentCon)
	{
	_parentControl = parentCon;

	// Every constructor passes through here, so each control is connected to the ORB before
	// anything else is set.
	ORBInterface.orb().connect(this);
	}

    protected final void setTransaction (OTS_Transaction tran)
	{
	_transactionHandle = tran;
	// One ArjunaTransaction serves both roles, so get_coordinator and get_terminator return the
	// same object for a held transaction.
	_theCoordinator = tran._theReference;
	_theTerminator = tran._theReference;
	_theUid = tran.get_uid();
	}

    public Coordinator get_coordinator () throws Unavailable, SystemException
	{
	if (_theCoordinator == null)
	    throw new Unavailable();

	return _theCoordinator;
	}

    public Terminator get_terminator () throws Unavailable, SystemException
	{
	if (_theTerminator == null)
	    throw new Unavailable();

	return _theTerminator;
	}

    /**
     * The parent, or null for a top-level transaction. Unavailable when
     * the transaction is nested but its parent is not known here.
     */

    public Control getParentControl () throws Unavailable, NotSubtransaction, SystemException
	{
	// When no parent is known, the coordinator is asked whether it is top-level; if it is, null is
	// returned, and otherwise Unavailable is thrown.
	if ((_parentControl == null) && (_theCoordinator != null) && !_theCoordinator.is_top_level_transaction())
	    throw new Unavailable();

	return _parentControl;
	}

    public synchronized void destroy () throws ActiveTransaction, Destroyed, SystemException
	{
	if (_destroyed)
	    throw new Destroyed();

	Status status = Status.StatusNoTransaction;

	// A failed status query leaves StatusNoTransaction, so destroy goes ahead.
	try
	    {
	    if (_theCoordinator != null)
		status = _theCoordinator.get_status();
	    }
	catch (SystemException e)
	    {
	    }

	// Only an active or marked transaction blocks destruction; a preparing, prepared or ended one
	// does not.
	if ((status == Status.StatusActive) || (status == Status.StatusMarkedRollback))
	    throw new ActiveTransaction();

	// Set first so that any later call throws Destroyed.
	_destroyed = true;
	allControls.remove(this);
	ORBInterface.orb().disconnect(this);

	if (_transactionHandle != null)
	    {
	    // Proxy controls hold no handle; local and server controls drop their transaction from
	    // allActions and its reference from the ORB.
	    BasicAction.allActions.remove(_transactionHandle);
	    ORBInterface.orb().disconnect(_transactionHandle._theReference);
	    }
	}

    public final OTS_Transaction getImplHandle ()
	{
	return _transactionHandle;
	}

    public final Uid get_uid ()
	{
	// Null for a proxy made without an actUid.
	return _theUid;
	}

    private final Control _parentControl;
    private Coordinator _theCoordinator = null;
    private Terminator _theTerminator = null;
    private OTS_Transaction _transactionHandle = null;
    private Uid _theUid = null;
    private boolean _destroyed = false;
    }
