/*
 * JUnit tests of OTS_Current and of the coordinators it creates, all within one process. Each test
 * registers Recorder participants that append "name.call" entries to the log field, then asserts
 * the exact sequence of calls. JUnit creates a fresh instance for every test, so the log starts
 * empty each time. The @After method suspends whatever transaction a test left behind.
 */
package com.arjuna.JavaCosTransactions;

import static org.junit.Assert.*;

import com.arjuna.ArjunaOTS.ActiveTransaction;
import com.arjuna.ArjunaOTS.ArjunaTransaction;
import com.arjuna.ArjunaOTS.ArjunaTransactionHelper;
import com.arjuna.ArjunaOTS.BadControl;
import com.arjuna.ArjunaOTS.Destroyed;
import com.arjuna.JavaCosTransactions.ArjunaOTS.Arjuna;

import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.*;

public class CurrentTest
    {
    private final OTS_Current current = OTS.current();
    private final Vector<String> log = new Vector<String>();

    @After
    public void leaveNoTransaction ()
	{
	// Clears any transaction that a failing or unfinished test left current, so the next test
	// begins with none.
	current.suspend();
	}

    private Coordinator coordinator () throws Exception
	{
	return current.get_control().get_coordinator();
	}

    private Recorder register (String name) throws Exception
	{
	return Recorder.register(current.get_control(), name, log);
	}

    @Test
    public void commit () throws Exception
	{
	current.begin();
	register("a");
	// Because b votes read-only, it receives no phase-two call, and the expected log has only
	// "a.commit".
	register("b").vote = Vote.VoteReadOnly;
	Control control = current.get_control();
	// destroyControl refuses a transaction that is still running. After commit it reports
	// Destroyed, and both null and an unknown stub give BadControl.
	assertThrows(ActiveTransaction.class, () -> OTS.destroyControl(control));
	current.commit(true);

	// Prepares run in registration order, and commit goes only to the participants that voted to
	// commit.
	assertEquals(List.of("a.prepare", "b.prepare", "a.commit"), log);
	assertEquals(Status.StatusNoTransaction, current.get_status());
	assertNull(current.get_control());
	assertThrows(Destroyed.class, () -> OTS.destroyControl(control));
	assertThrows(BadControl.class, () -> OTS.destroyControl(null));
	assertThrows(BadControl.class, () -> OTS.destroyControl(new _ControlStub()));
	assertThrows(NoTransaction.class, () -> current.commit(true));
	assertThrows(NoTransaction.class, current::rollback);
	assertThrows(NoTransaction.class, current::rollback_only);
	}

    @Test
    public void rollback () throws Exception
	{
	current.begin();
	register("a");
	current.rollback();

	current.begin();
	register("b");
	// After rollback_only, commit rolls back and raises TRANSACTION_ROLLEDBACK, as the
	// "b.rollback" entry shows.
	current.rollback_only();
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	current.begin();
	// c voting rollback stops phase one. d is never prepared but is rolled back, and c, which
	// already refused, receives no rollback.
	register("c").vote = Vote.VoteRollback;
	register("d");
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	assertEquals(List.of("a.rollback", "b.rollback", "c.prepare", "d.rollback"), log);
	assertNull(current.get_control());
	}

    @Test
    public void nested () throws Exception
	{
	current.begin();
	Coordinator top = coordinator();
	register("a");
	// A top-level coordinator rejects subtransaction-aware registration.
	assertThrows(NotSubtransaction.class, () -> top.register_subtran_aware(new Recorder("x", log).subtranAware()));

	current.begin();
	assertFalse(coordinator().is_top_level_transaction());
	Recorder aware = new Recorder("s", log);
	// A resource registered only as subtransaction-aware hears about the nested commit and nothing
	// more, so "s" has no prepare or commit entries.
	coordinator().register_subtran_aware(aware.subtranAware());
	register("b");
	// Registered as a resource, this subtransaction-aware recorder gets commit_subtransaction now
	// and is prepared and committed later with the top-level transaction.
	coordinator().register_resource(new Recorder("c", log).subtranAware());
	current.commit(true);
	// Committing the nested transaction makes its parent current again.
	assertTrue(coordinator().is_same_transaction(top));
	assertTrue(aware.parent.is_same_transaction(top));

	current.begin();
	register("d");
	coordinator().register_subtran_aware(new Recorder("e", log).subtranAware());
	// On nested rollback, plain resource d gets rollback at once and aware resource e gets
	// rollback_subtransaction. Neither takes part in the later top-level commit.
	current.rollback();
	current.commit(true);

	// The top-level commit prepares a, then the b and c inherited from the committed
	// subtransaction, in the order they were registered.
	assertEquals(List.of("s.commit_subtransaction", "c.commit_subtransaction", "d.rollback",
			     "e.rollback_subtransaction", "a.prepare", "b.prepare", "c.prepare",
			     "a.commit", "b.commit", "c.commit"), log);
	}

    @Test
    public void suspendAndResume () throws Exception
	{
	current.begin();
	Control top = current.get_control();
	current.begin();
	// suspend returns the innermost control and leaves no transaction current.
	Control nested = current.suspend();
	assertNull(current.get_control());

	current.resume(nested);
	assertSame(nested, current.get_control());
	current.commit(true);
	assertSame(top, current.get_control());

	// Resuming null clears the association.
	current.resume(null);
	assertNull(current.get_control());

	current.resume(top);
	current.begin();
	Control orphan = OTS_Factory.createPropagatedControl(coordinator());
	// resume rejects a propagated control built from the current coordinator. The failed resume
	// also leaves no transaction current.
	assertThrows(InvalidControl.class, () -> current.resume(orphan));
	assertNull(current.get_control());
	}

    @Test
    public void statusAndName () throws Exception
	{
	current.begin();
	assertEquals(Status.StatusActive, current.get_status());
	// The transaction name is the string form of its coordinator's Uid.
	assertEquals(OTS_Utility.getUidCoordinator(current.get_control()).uid(), current.get_transaction_name());
	current.rollback_only();
	assertEquals(Status.StatusMarkedRollback, current.get_status());
	current.rollback();
	assertEquals(Status.StatusNoTransaction, current.get_status());
	}

    @Test
    public void heuristics () throws Exception
	{
	current.begin();
	register("a");
	// When a commits but b reports that it rolled back, the result is mixed, so commit raises
	// HeuristicMixed.
	register("b").fail("commit", new HeuristicRollback());
	assertThrows(HeuristicMixed.class, () -> current.commit(true));

	current.begin();
	register("c").fail("prepare", new HeuristicHazard());
	assertThrows(HeuristicHazard.class, () -> current.commit(true));

	current.begin();
	register("d").fail("commit", new HeuristicMixed());
	// With report_heuristics false, the failure in phase two is not raised, yet the transaction
	// still ends.
	current.commit(false);
	assertNull(current.get_control());
	}

    @Test
    public void synchronizations () throws Exception
	{
	current.begin();
	coordinator().register_synchronization(new Recorder("s", log).synchronization());
	register("a");
	current.begin();
	// A synchronization can't be registered with a subtransaction.
	assertThrows(SynchronizationUnavailable.class,
		     () -> coordinator().register_synchronization(new Recorder("x", log).synchronization()));
	current.rollback();
	current.commit(true);

	// before_completion comes before any prepare, and after_completion receives the committed
	// status once phase two is done.
	assertEquals(List.of("s.before_completion", "a.prepare", "a.commit",
			     "s.after_completion " + Status._StatusCommitted), log);
	}

    @Test
    public void coordinatorOperations () throws Exception
	{
	// A transaction created through the factory, unrelated to the ones begun through current.
	ArjunaTransaction other = ArjunaTransactionHelper.narrow(OTS.factory().create(0).get_coordinator());
	current.begin();
	ArjunaTransaction top = ArjunaTransactionHelper.narrow(coordinator());
	current.begin();
	ArjunaTransaction nested = ArjunaTransactionHelper.narrow(coordinator());

	assertTrue(nested.is_related_transaction(top) && nested.is_descendant_transaction(top));
	assertTrue(top.is_ancestor_transaction(nested) && top.is_same_transaction(top));
	assertFalse(top.is_descendant_transaction(nested) || nested.is_same_transaction(top));
	assertFalse(other.is_related_transaction(top));
	// A nested coordinator's top-level hash equals the hash of the transaction at the top.
	assertEquals(top.hash_transaction(), nested.hash_top_level_tran());
	assertEquals(top.uid(), nested.topLevelUid());
	assertNotEquals(top.uid(), nested.uid());
	// Marking the parent rollback-only shows up in the nested coordinator's parent status and
	// top-level status.
	top.rollback_only();
	assertEquals(Status.StatusMarkedRollback, nested.get_parent_status());
	assertEquals(Status.StatusMarkedRollback, nested.get_top_level_status());

	// The context names the nested transaction: its otid maps back to the nested Uid under
	// Arjuna's format ID, and its terminator is the nested coordinator. parents holds one entry,
	// the top.
	PropagationContext ctx = nested.get_txcontext();
	assertEquals(nested.uid(), OTS_Utility.otidToUid(ctx.currentTransaction.otid).stringForm());
	assertEquals(Arjuna.XID(), ctx.currentTransaction.otid.formatID);
	assertTrue(ctx.currentTransaction.term._is_equivalent(nested));
	assertEquals(1, ctx.parents.length);
	assertEquals(top.uid(), OTS_Utility.otidToUid(ctx.parents[0].otid).stringForm());
	assertTrue(ctx.parents[0].coord.is_same_transaction(top));

	current.commit(true);
	// Once the transaction has committed, the coordinator raises Inactive for these operations.
	assertThrows(Inactive.class, nested::get_txcontext);
	assertThrows(Inactive.class, () -> nested.register_resource(new Recorder("x", log).resource()));
	assertThrows(Inactive.class, nested::rollback_only);
	}

    /*
     * The engine's rules for votes and phase two.
     */

    @Test
    public void votesAndOutcomes () throws Exception
	{
	current.begin();
	register("a");
	// b's rollback vote rolls back a, which had already prepared. b itself gets no rollback call.
	register("b").vote = Vote.VoteRollback;
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	current.begin();
	// A system exception raised in prepare counts as a rollback vote, and c receives no further
	// call.
	register("c").fail("prepare", new COMM_FAILURE());
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	current.begin();
	// When every vote is read-only, the commit succeeds without any phase-two calls.
	register("d").vote = Vote.VoteReadOnly;
	register("e").vote = Vote.VoteReadOnly;
	current.commit(true);

	current.begin();
	// A lone resource is still prepared and then committed, not committed in one phase. Its
	// HeuristicRollback surfaces as TRANSACTION_ROLLEDBACK, not as HeuristicMixed.
	register("f").fail("commit", new HeuristicRollback());
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	current.begin();
	// A system exception during commit leaves the outcome unknown, so it is reported as
	// HeuristicHazard.
	register("g").fail("commit", new COMM_FAILURE());
	assertThrows(HeuristicHazard.class, () -> current.commit(true));

	assertEquals(List.of("a.prepare", "b.prepare", "a.rollback", "c.prepare", "d.prepare", "e.prepare",
			     "f.prepare", "f.commit", "g.prepare", "g.commit"), log);
	}
    }
