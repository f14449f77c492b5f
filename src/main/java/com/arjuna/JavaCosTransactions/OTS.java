/*
 * Hands out one OTS_Current and one OTS_Factory per process, each made on first request under the
 * class lock. It also destroys the controls of ended transactions.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.ArjunaOTS.ActionControl;
import com.arjuna.ArjunaOTS.ActionControlHelper;
import com.arjuna.ArjunaOTS.ActiveThreads;
import com.arjuna.ArjunaOTS.ActiveTransaction;
import com.arjuna.ArjunaOTS.BadControl;
import com.arjuna.ArjunaOTS.Destroyed;

import org.omg.CORBA.SystemException;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.TransactionFactory;

/**
 * Where an application finds the transaction service of its process.
 */

public class OTS
    {
    public static synchronized OTS_Current current ()
	{
	if (_current == null)
	    _current = new OTS_Current();

	return _current;
	}

    public static synchronized TransactionFactory factory ()
	{
	if (_factory == null)
	    _factory = new OTS_Factory();

	return _factory;
	}

    /**
     * Destroys a control whose transaction has ended. Only the controls
     * of this library can be destroyed.
     */

    public static void destroyControl (Control control) throws ActiveTransaction, ActiveThreads, BadControl, Destroyed
	{
	ActionControl actionControl = null;

	// A SystemException from narrowing is dropped, leaving actionControl null.
	try
	    {
	    actionControl = ActionControlHelper.narrow(control);
	    }
	catch (SystemException e)
	    {
	    }

	// A control that is not one of this library's ActionControls is refused with BadControl;
	// otherwise any exception thrown by destroy passes to the caller.
	if (actionControl == null)
	    throw new BadControl();

	actionControl.destroy();
	}

    private static OTS_Current _current = null;
    private static OTS_Factory _factory = null;
    }
