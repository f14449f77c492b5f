/*
 * Runs one daemon thread, started by create, that watches the deadlines set through insert. run
 * collects, under the reaper's lock, the transactions that are past their deadline or no longer
 * running, then rolls them back outside the lock. rollback does nothing to a transaction that has
 * already ended, so those are simply forgotten. When nothing has expired, the thread waits until
 * the nearest deadline or until insert notifies it.
 */
package com.arjuna.JavaCosTransactions;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * One daemon thread that rolls back the transactions still running when
 * their time is up, and forgets those that ended before.
 */

public class OTS_TransactionReaper extends Thread
    {
    public static synchronized OTS_TransactionReaper transactionReaper ()
	{
	return _theReaper;
	}

    public static synchronized void create ()
	{
	if (_theReaper == null)
	    {
	    _theReaper = new OTS_TransactionReaper();
	    _theReaper.start();
	    }
	}

    public synchronized void insert (OTS_Control control, int seconds)
	{
	control.getImplHandle()._timeout = seconds;
	// Example: 30 seconds gives a deadline 30000 ms from now; the transaction's _timeout is set
	// too, so its contexts carry the value.
	_deadlines.put(control.getImplHandle(), System.currentTimeMillis() + 1000L * seconds);

	notify();
	}

    public void run ()
	{
	for (;;)
	    {
	    Vector<OTS_Transaction> expired = new Vector<OTS_Transaction>();

	    synchronized (this)
		{
		long now = System.currentTimeMillis();
		long next = Long.MAX_VALUE;
		Iterator<Map.Entry<OTS_Transaction, Long>> entries = _deadlines.entrySet().iterator();

		while (entries.hasNext())
		    {
		    Map.Entry<OTS_Transaction, Long> entry = entries.next();

		    if (!entry.getKey().running() || (entry.getValue() <= now))
			{
			expired.addElement(entry.getKey());
			entries.remove();
			}
		    else
			next = Math.min(next, entry.getValue());
		    }

		if (expired.isEmpty())
		    {
		    try
			{
			// A wait of 0 lasts until insert calls notify; otherwise the thread sleeps until the
			// nearest deadline and then rescans.
			wait((next == Long.MAX_VALUE) ? 0 : next - now);
			}
		    catch (InterruptedException e)
			{
			}
		    }
		}

	    // Rolled back outside the lock, so insert is not blocked while each transaction takes its
	    // own lock.
	    for (OTS_Transaction transaction : expired)
		transaction.rollback();
	    }
	}

    private OTS_TransactionReaper ()
	{
	setDaemon(true);
	}

    private final Hashtable<OTS_Transaction, Long> _deadlines = new Hashtable<OTS_Transaction, Long>();

    private static OTS_TransactionReaper _theReaper = null;
    }
