/*
 * JUnit tests of the factory and the static helpers: transactions created outside the current
 * association, timeouts and the reaper, control proxies, and OTS_Utility's conversions between
 * controls, Uids, otids and XIDs. The Recorder participants log to a shared vector that each test
 * checks in order.
 */
package com.arjuna.JavaCosTransactions;

import static org.junit.Assert.*;

import com.arjuna.ArjunaOTS.UidCoordinator;
import com.arjuna.JavaCosTransactions.ArjunaOTS.Arjuna;
import com.arjuna.JavaCosTransactions.tx.XID;
import com.arjuna.JavaGandiva.Common.Uid;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.*;

public class FactoryTest
    {
    private final Vector<String> log = new Vector<String>();

    @Test
    public void createWithoutCurrent () throws Exception
	{
	// A factory-created transaction is never made current, so it is ended through its own
	// terminator and current stays empty.
	Control committed = OTS.factory().create(0);
	Recorder.register(committed, "a", log);
	committed.get_terminator().commit(true);

	Control rolledBack = OTS.factory().create(0);
	Recorder.register(rolledBack, "b", log);
	rolledBack.get_terminator().rollback();

	assertEquals(List.of("a.prepare", "a.commit", "b.rollback"), log);
	assertNull(OTS.current().get_control());
	}

    @Test
    public void timeouts () throws Exception
	{
	OTS_Current current = OTS.current();
	OTS.factory().create(0);
	// Creating a transaction with timeout 0 has not started a reaper.
	assertNull(OTS_TransactionReaper.transactionReaper());
	assertEquals(0, current.get_timeout());

	current.set_timeout(1);
	// The timeout belongs to the thread that set it, so another thread still reads 0.
	FutureTask<Integer> otherThread = new FutureTask<Integer>(current::get_timeout);
	new Thread(otherThread).start();
	assertEquals(0, (int) otherThread.get());

	current.begin();
	// The timeout of 1 was already applied at begin, so resetting it afterwards leaves the running
	// transaction at 1, as the context shows.
	current.set_timeout(0);
	Control control = current.get_control();
	Recorder.register(control, "a", log);
	assertEquals(1, control.get_coordinator().get_txcontext().timeout);

	// Polls for at most 300 × 100 ms = 30 s, until the reaper moves the transaction out of the
	// active state.
	for (int i = 0; (i < 300) && (current.get_status() == Status.StatusActive); i++)
	    Thread.sleep(100);

	assertEquals(Status.StatusRolledBack, current.get_status());
	assertEquals(List.of("a.rollback"), log);
	// The reaper has already rolled back a. Committing afterwards raises TRANSACTION_ROLLEDBACK
	// and detaches the transaction from the thread.
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));
	assertNull(current.get_control());
	}

    @Test
    public void proxies () throws Exception
	{
	Control local = OTS.factory().create(0);
	Coordinator coord = local.get_coordinator();
	Terminator term = local.get_terminator();
	// For a live local transaction, createProxy returns the existing control itself.
	assertSame(local, OTS_Factory.createProxy(coord, term));

	term.rollback();
	OTS.destroyControl(local);
	// Once the local control is destroyed, a new proxy wraps the same objects, and later calls
	// with the same pair return that proxy.
	Control proxy = OTS_Factory.createProxy(coord, term);
	assertNotSame(local, proxy);
	assertSame(coord, proxy.get_coordinator());
	assertSame(term, proxy.get_terminator());
	assertSame(proxy, OTS_Factory.createProxy(coord, term));

	Control propagated = OTS_Factory.createPropagatedControl(coord);
	assertSame(coord, propagated.get_coordinator());
	// A propagated control carries only the coordinator, so asking for its terminator raises
	// Unavailable.
	assertThrows(Unavailable.class, propagated::get_terminator);
	}

    @Test
    public void utility () throws Exception
	{
	Control control = OTS.factory().create(0);
	UidCoordinator coord = OTS_Utility.getUidCoordinator(control);
	Uid uid = OTS_Utility.getUid(coord);
	assertEquals(coord.uid(), uid.stringForm());
	// Both null and a coordinator the library didn't create give null.
	assertNull(OTS_Utility.getUidCoordinator((Control) null));
	assertNull(OTS_Utility.getUidCoordinator(new _CoordinatorStub()));

	XID xid = OTS_Utility.getXid(control, true);
	assertEquals(Arjuna.XID(), xid.formatID);
	// The first gtrid_length bytes of the data hold the Uid's string form. The branch qualifier is
	// filled in only when the second argument is true.
	assertEquals(uid.stringForm(), new String(xid.data, 0, xid.gtrid_length));
	assertTrue(xid.bqual_length > 0);
	assertEquals(0, OTS_Utility.getXid(control, false).bqual_length);
	assertThrows(IllegalStateException.class, () -> OTS_Utility.getXid(null, false));
	assertThrows(IllegalStateException.class, () -> OTS_Utility.getXid(new _ControlStub(), false));

	assertSame(control, OTS_Utility.localControl(control));
	assertSame(((OTS_Control) control).getImplHandle(), OTS_Utility.localAction(control));
	Control foreign = OTS_Factory.createPropagatedControl(new _CoordinatorStub());
	// A control built around a coordinator from elsewhere has no local control or action.
	assertNull(OTS_Utility.localControl(foreign));
	assertNull(OTS_Utility.localAction(foreign));

	assertEquals(uid, OTS_Utility.otidToUid(OTS_Utility.uidToOtid(uid.stringForm())));

	Control nested = coord.create_subtransaction();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	OTS_Utility.printHierarchy(nested.get_coordinator().get_txcontext(), new PrintStream(out, true));
	// Each level of the hierarchy is printed after a newline, starting at the top: "\n" + top Uid
	// + "\n" + nested Uid.
	assertEquals("\n" + uid + "\n" + OTS_Utility.getUidCoordinator(nested).uid(), out.toString());
	}
    }
