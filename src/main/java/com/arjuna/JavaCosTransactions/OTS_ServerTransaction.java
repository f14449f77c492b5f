/*
 * Widens BasicAction's protected phase methods to public, each passing straight to the inherited
 * one, so code outside the class hierarchy can run prepare and phase two.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.JavaGandiva.Common.Uid;

/**
 * A server transaction: its two phases are driven from outside, by the
 * resource that stands for it with the originator's coordinator.
 */

public class OTS_ServerTransaction extends OTS_Transaction
    {
    public OTS_ServerTransaction (Uid actUid, OTS_ServerTransaction parent, OTS_ServerControl control)
	{
	super(actUid, parent, control);
	}

    public int doPrepare ()
	{
	return super.doPrepare();
	}

    public int doPhase2Commit ()
	{
	return super.doPhase2Commit();
	}

    public int doPhase2Abort ()
	{
	return super.doPhase2Abort();
	}
    }
