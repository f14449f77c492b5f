/*
 * Creates or finds OTS_Control objects: new top-level controls that can be registered with the
 * transaction reaper, subtransaction controls, wrappers around a received coordinator, and proxies
 * for a coordinator and terminator pair. recreate passes a received context to an
 * OTS_FactoryCreators instance along with the context's format ID. createProxy first looks for a
 * local control with the same Uid, so a transaction already known in this process is reused rather
 * than wrapped again.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.ArjunaOTS.UidCoordinator;
import com.arjuna.JavaGandiva.Common.Uid;
import com.arjuna.OrbCommon.ORBInterface;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.SystemException;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions._TransactionFactoryImplBase;

public 	class OTS_Factory extends _TransactionFactoryImplBase
    {
    public OTS_Factory()
	{
	ORBInterface.orb().connect(this);
	}

    public OTS_Factory(String initString)
	{
	ORBInterface.orb().connect(this);
	}
    
    public Control recreate(PropagationContext ctx) throws SystemException
	{
	// A context with no current coordinator yields null, which OTS_ExplicitInterposition treats as
	// a failed registration.
	if (ctx.currentTransaction.coord == null)
	    {
	    return null;
	    }
	
	Control result = null;

	result = creator.recreate(ctx, ctx.currentTransaction.otid.formatID);
	
	return result;
	}
 
    /**
     * A non-zero timeout registers the new control with the
     * transaction reaper.
     */
    
    public Control create(int timeout) throws SystemException
	{
	try
	    {
	    OTS_Control ctl = new OTS_Control((Control) null, (OTS_Transaction) null);
	    if (timeout != 0)
		{
		// The reaper is created lazily, on the first transaction that has a timeout.
		if (OTS_TransactionReaper.transactionReaper() == null)
		    OTS_TransactionReaper.create();

		OTS_TransactionReaper.transactionReaper().insert(ctl, timeout);
		}
	    
	    return ctl;
	    }
	catch (java.lang.OutOfMemoryError err)
	    {
	    // Out-of-memory becomes NO_MEMORY with COMPLETED_NO after a garbage collection request, so
	    // callers see that nothing was created.
	    java.lang.System.gc();

	    throw new NO_MEMORY(0, CompletionStatus.COMPLETED_NO);
	    }
	}
    
    public static Control create_subtransaction(Control parent, OTS_Transaction actualTran)
	{
	try
	    {
	    OTS_Control ctl = new OTS_Control(parent, actualTran);
	    
	    return ctl;
	    }
	catch (java.lang.OutOfMemoryError err)
	    {
	    java.lang.System.gc();

	    throw new NO_MEMORY(0, CompletionStatus.COMPLETED_NO);
	    }
	}

    public static Control createPropagatedControl(Coordinator coord)
	{
	return new OTS_Control(coord, null);
	}
    
    public static Control createProxy(Coordinator coord, Terminator term)
	{
	return createProxy(coord, term, null);
	}

    public static Control createProxy(Coordinator coord, Terminator term, Control parent)
	{
	// Coordinators without a Uid, or whose Uid lookup throws, get a fresh Uid, so a new control is
	// always built for them.
	UidCoordinator uidCoord = OTS_Utility.getUidCoordinator(coord);
	Uid tid = null;

	if (uidCoord != null)
	    {
	    try
		{
		tid = OTS_Utility.getUid(uidCoord);

		if (OTS_Control.allControls != null)
		    {
		    OTS_Control ctl = (OTS_Control) OTS_Control.allControls.lookFor(tid);
		    if (ctl != null)
			return ctl;
		    }
		}
	    catch (Exception e)
		{
		tid = new Uid();
		}
	    }
	else
	    tid = new Uid();

	return new OTS_Control(coord, term, parent, tid);
	}

    private static OTS_FactoryCreators creator = new OTS_FactoryCreators();
    }
