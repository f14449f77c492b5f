/*
 * JUnit tests of importing transactions within one process through OTS.factory().recreate and
 * OTS_ExplicitInterposition. Some tests check how an import affects which transaction is current.
 * Others check, through the Recorder log, how a server-side control is driven when the originator
 * commits or rolls back. The last two tests call an OTS_ServerStrictTopLevelAction directly, the
 * way a coordinator calls its Resources.
 */
package com.arjuna.JavaCosTransactions;

import static org.junit.Assert.*;

import com.arjuna.JavaCosTransactions.Interposition.Arjuna.OTS_ServerTopLevelAction;
import com.arjuna.JavaCosTransactions.Interposition.Strict.OTS_ServerStrictTopLevelAction;
import com.arjuna.JavaGandiva.Common.Uid;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.*;

/**
 * Importing transactions of this process, which goes through interposition
 * as an import from another process does.
 */

public class InterpositionTest
    {
    private final OTS_Current current = OTS.current();
    private final Vector<String> log = new Vector<String>();

    @After
    public void leaveNoTransaction ()
	{
	current.suspend();
	}

    private Control importCurrent () throws Exception
	{
	// Imports the current transaction the way a server would, using its propagation context.
	return OTS.factory().recreate(current.get_control().get_coordinator().get_txcontext());
	}

    @Test
    public void recreate () throws Exception
	{
	Control originator = OTS.factory().create(0);
	PropagationContext ctx = originator.get_coordinator().get_txcontext();
	Control imported = OTS.factory().recreate(ctx);

	assertTrue(imported instanceof OTS_ServerControl);
	assertTrue(imported.get_coordinator().is_same_transaction(originator.get_coordinator()));
	// The originator's own control remains its local control after the import.
	assertSame(originator, OTS_Utility.localControl(originator));

	// recreate returns null for a context that doesn't use Arjuna's format ID, and also for one
	// without a coordinator.
	ctx.currentTransaction.otid.formatID = 0;
	assertNull(OTS.factory().recreate(ctx));
	ctx.currentTransaction.coord = null;
	assertNull(OTS.factory().recreate(ctx));
	}

    @Test
    public void explicitInterposition () throws Exception
	{
	Control originator = OTS.factory().create(0);
	current.begin();
	Control own = current.get_control();

	// With true, the imported transaction replaces the current one, and unregisterTransaction
	// later brings back the transaction that was current before.
	OTS_ExplicitInterposition restoring = new OTS_ExplicitInterposition(originator.get_coordinator().get_txcontext(), true);
	assertTrue(current.get_control() instanceof OTS_ServerControl);
	assertEquals(Status.StatusActive, current.get_status());
	// This instance already holds a transaction, so a second registration returns false.
	assertFalse(restoring.registerTransaction(originator));
	restoring.unregisterTransaction();
	assertSame(own, current.get_control());

	OTS_ExplicitInterposition plain = new OTS_ExplicitInterposition();
	PropagationContext unknown = originator.get_coordinator().get_txcontext();
	unknown.currentTransaction.otid.formatID = 0;
	// A context in a foreign format is refused, and false is returned.
	assertFalse(plain.registerTransaction(unknown));
	assertTrue(plain.registerTransaction(originator));
	assertTrue(current.get_control().get_coordinator().is_same_transaction(originator.get_coordinator()));
	plain.unregisterTransaction();
	// This instance was built without the restore flag, so unregistering leaves no transaction
	// current rather than bringing back own.
	assertNull(current.get_control());
	// After unregistering, the same instance can register again.
	assertTrue(plain.registerTransaction(originator));
	plain.unregisterTransaction();
	}

    @Test
    public void strictTopLevel () throws Exception
	{
	current.begin();
	Recorder.register(current.get_control(), "a", log);
	Control server = importCurrent();
	// Importing the same transaction a second time returns the same server control.
	assertSame(server, importCurrent());
	Recorder.register(server, "s", log);
	// The server side is driven as one more participant after a: everything is prepared first,
	// then everything is committed in the same order.
	current.commit(true);

	current.begin();
	Recorder.register(importCurrent(), "t", log);
	current.rollback();

	current.begin();
	Recorder.register(current.get_control(), "b", log);
	// u refuses inside the server side, so the originator rolls back b. u, having voted rollback,
	// gets no rollback call.
	Recorder.register(importCurrent(), "u", log).vote = Vote.VoteRollback;
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	assertEquals(List.of("a.prepare", "s.prepare", "a.commit", "s.commit", "t.rollback",
			     "b.prepare", "u.prepare", "b.rollback"), log);
	}

    @Test
    public void strictNested () throws Exception
	{
	current.begin();
	current.begin();
	Control server = importCurrent();
	// Importing a nested transaction gives a server control that is not top-level and keeps a
	// parent control.
	assertFalse(server.get_coordinator().is_top_level_transaction());
	assertNotNull(((OTS_ServerControl) server).getParentControl());
	Recorder.register(server, "s", log);
	current.commit(true);
	// Committing the nested transaction marks the server side Committed without preparing s. s is
	// prepared and committed only by the top-level commit below.
	assertEquals(Status.StatusCommitted, server.get_coordinator().get_status());

	current.begin();
	Control rolledBack = importCurrent();
	Recorder.register(rolledBack, "t", log);
	current.rollback();
	// A nested rollback reaches the imported side's resources at once.
	assertEquals(Status.StatusRolledBack, rolledBack.get_coordinator().get_status());

	current.commit(true);
	assertEquals(List.of("t.rollback", "s.prepare", "s.commit"), log);
	}

    private OTS_ServerTopLevelAction serverAction (Recorder... recorders) throws Exception
	{
	// The server control has a fresh Uid and null for the other two constructor arguments. The
	// action wraps it so that tests can call prepare, commit and rollback directly.
	OTS_ServerControl control = new OTS_ServerControl(new Uid(), null, null);

	for (Recorder recorder : recorders)
	    control.get_coordinator().register_resource(recorder.resource());

	return new OTS_ServerStrictTopLevelAction(control);
	}

    /*
     * A server action driven as a coordinator drives its Resources.
     */

    @Test
    public void serverActionAsResource () throws Exception
	{
	OTS_ServerTopLevelAction action = serverAction(new Recorder("a", log));
	// Committing before a successful prepare raises NotPrepared.
	assertThrows(NotPrepared.class, action::commit);
	assertEquals(Vote.VoteCommit, action.prepare());
	action.commit();

	// commit_one_phase runs prepare and then commit on the action's resources.
	serverAction(new Recorder("b", log)).commit_one_phase();

	Recorder refusing = new Recorder("d", log);
	refusing.vote = Vote.VoteRollback;
	// c votes to commit and d refuses, so c is rolled back and the call raises
	// TRANSACTION_ROLLEDBACK.
	assertThrows(TRANSACTION_ROLLEDBACK.class, serverAction(new Recorder("c", log), refusing)::commit_one_phase);

	// rollback without a prior prepare goes straight to the resource.
	serverAction(new Recorder("e", log)).rollback();

	Recorder readOnly = new Recorder("f", log);
	readOnly.vote = Vote.VoteReadOnly;
	// With only read-only votes the action votes read-only, and f gets no commit.
	assertEquals(Vote.VoteReadOnly, serverAction(readOnly).prepare());

	assertEquals(List.of("a.prepare", "a.commit", "b.prepare", "b.commit", "c.prepare", "d.prepare",
			     "c.rollback", "e.rollback", "f.prepare"), log);
	}

    @Test
    public void serverActionHeuristics () throws Exception
	{
	OTS_ServerTopLevelAction rolledBack = serverAction(new Recorder("a", log).fail("commit", new HeuristicRollback()));
	rolledBack.prepare();
	// Unlike a commit at the originator, the server action raises a lone resource's
	// HeuristicRollback as it is.
	assertThrows(HeuristicRollback.class, rolledBack::commit);

	OTS_ServerTopLevelAction mixed = serverAction(new Recorder("b", log), new Recorder("c", log).fail("commit", new HeuristicRollback()));
	mixed.prepare();
	// One commit plus one heuristic rollback produces HeuristicMixed.
	assertThrows(HeuristicMixed.class, mixed::commit);

	OTS_ServerTopLevelAction hazard = serverAction(new Recorder("d", log).fail("commit", new COMM_FAILURE()));
	hazard.prepare();
	// A system exception during commit becomes HeuristicHazard.
	assertThrows(HeuristicHazard.class, hazard::commit);

	OTS_ServerTopLevelAction committed = serverAction(new Recorder("e", log).fail("rollback", new HeuristicCommit()));
	committed.prepare();
	assertThrows(HeuristicCommit.class, committed::rollback);

	assertThrows(HeuristicMixed.class, serverAction(new Recorder("f", log).fail("prepare", new HeuristicMixed()))::prepare);
	assertThrows(HeuristicHazard.class, serverAction(new Recorder("g", log).fail("prepare", new HeuristicHazard()))::prepare);
	// A HeuristicMixed from prepare passes through prepare unchanged, but through commit_one_phase
	// it becomes HeuristicHazard.
	assertThrows(HeuristicHazard.class, serverAction(new Recorder("h", log).fail("prepare", new HeuristicMixed()))::commit_one_phase);
	}
    }
