/*
 * Makes a transaction given as a Control or a PropagationContext the calling thread's current
 * transaction, and later detaches it. Registration rebuilds a local control through the factory's
 * recreate, saves the thread's previous control, and resumes the new one via OTS.current().
 * Unregistration suspends it and, when restoreOnUnregister is set, resumes the saved control. The
 * registered flag allows one registration per instance at a time. The constructors that take a
 * control or context register at once, and finalize unregisters.
 */
package com.arjuna.JavaCosTransactions;

import org.omg.CORBA.SystemException;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;

public 	class OTS_ExplicitInterposition
    {
    public OTS_ExplicitInterposition()
	{
	this(false);
	}

    public OTS_ExplicitInterposition(boolean restoreOnFinish)
	{
	restoreOnUnregister = restoreOnFinish;
	registered = false;
	previousControl = null;
	}

    public OTS_ExplicitInterposition(org.omg.CosTransactions.Control con, boolean restoreOnFinish)
	{
	restoreOnUnregister = restoreOnFinish;
	registered = false;
	previousControl = null;
	registerTransaction(con);
	}

    public OTS_ExplicitInterposition(org.omg.CosTransactions.PropagationContext ctx, boolean restoreOnFinish)
	{
	restoreOnUnregister = restoreOnFinish;
	registered = false;
	previousControl = null;
	registerTransaction(ctx);
	}

    public void finalize()
	{
	unregisterTransaction();
	}
    
    /**
     * A null control returns true without registering. A second registration before unregistering
     * returns false, and a missing coordinator or context also gives false.
     */
    public final synchronized boolean registerTransaction(org.omg.CosTransactions.Control ctl) throws SystemException
	{
	if (ctl == null)
	    return true;

	if (registered)
	    {
	    System.err.println(transform(""));
	    return false;
	    }

	boolean result = false;

	try
	    {
	    Coordinator coord = ctl.get_coordinator();
	    if (coord != null)
		{
		PropagationContext ctx = coord.get_txcontext();
		if (ctx != null)
		    result = registerTransaction(ctx);
		else
		    System.err.println(transform(""));
		}
	    }
	catch (Exception ex)
	    {
	    System.err.println(transform("")+ex);
	    }

	return result;
	}
    
    public final synchronized boolean registerTransaction(org.omg.CosTransactions.PropagationContext ctx)
	{
	if (ctx == null)
	    return true;

	if (registered)
	    {
	    System.err.println(transform(""));
	    return false;
	    }

	boolean result = false;

	TransactionFactory factory = OTS.factory();

	try
	    {
	    Control control = factory.recreate(ctx);
	    if (control != null)
		{
		// The previous control must be captured before resume, because resume empties the thread's
		// stack.
		previousControl = OTS.current().get_control();
		OTS.current().resume(control);
		registered = true;
		result = true;
		}
	    else
		System.err.println(transform(""));
	    }
	catch (Exception ex)
	    {
	    System.err.println(transform("")+ex);
	    }

	return result;
	}

    /**
     * Suspends even when nothing was registered, and returns false only if suspend or resume
     * throws. previousControl is cleared after it is restored, so a repeated call does not resume
     * it again.
     */
    public synchronized boolean unregisterTransaction()
	{
	try
	    {
	    OTS.current().suspend();
	    registered = false;
	    if ((restoreOnUnregister) && (previousControl != null))
		{
		OTS.current().resume(previousControl);
		previousControl = null;
		}
	    }
	catch (Exception ex)
	    {
	    return false;
	    }

	return true;
	}

    /**
     * Uses the same position-mod-5 XOR scheme as OTS_Current.transform, but with the key values
     * from this class's _transform.
     */
    private static String transform(String s)
    {
        char[] elemBytes = s.toCharArray();
        int i = 0;
        for(int count = 0; elemBytes.length != i; count++)
        {
            elemBytes[i] = (char)(_transform(count % 5) ^ elemBytes[i]);
            i++;
        }

        return new String(elemBytes);
    }

    private static int _transform(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            return 123;

        case 1: // '\001'
            return 23;

        case 2: // '\002'
            return 56;

        case 3: // '\003'
            return 54;

        case 4: // '\004'
            return 36;
        }
        return 0;
    }

    private boolean restoreOnUnregister;
    private boolean registered;
    private Control previousControl;
    }
