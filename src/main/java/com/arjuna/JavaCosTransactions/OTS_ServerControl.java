/*
 * Builds a control whose OTS_ServerTransaction keeps the Uid it has in the originating process,
 * using the protected base constructor, so the control stays out of allControls.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.JavaGandiva.Common.Uid;

import org.omg.CosTransactions.Control;

/**
 * The control of a server transaction: the local copy of a transaction
 * imported from another process, with the Uid it has there.
 */

public class OTS_ServerControl extends OTS_Control
    {
    public OTS_ServerControl (Uid actUid, Control parentCon, OTS_ServerTransaction parentTran)
	{
	super(parentCon);

	setTransaction(new OTS_ServerTransaction(actUid, parentTran, this));
	}

    public Control create_subtransaction (Uid actUid)
	{
	// The child has this control as its parent control and this control's transaction as its
	// parent transaction.
	return new OTS_ServerControl(actUid, this, (OTS_ServerTransaction) getImplHandle());
	}
    }
