/*
 * Test participant that implements the operations of a subtransaction-aware resource and of a
 * synchronization. Each accessor wraps the recorder in a CORBA tie servant, so one recorder can be
 * registered in any of those roles. Every call goes through call, which logs the entry and then
 * raises the exception chosen with fail, if any.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.OrbCommon.ORBInterface;

import java.util.List;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Resource_Tie;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionAwareResourceOperations;
import org.omg.CosTransactions.SubtransactionAwareResource_Tie;
import org.omg.CosTransactions.Synchronization;
import org.omg.CosTransactions.SynchronizationOperations;
import org.omg.CosTransactions.Synchronization_Tie;
import org.omg.CosTransactions.Vote;

/**
 * A participant for the tests: logs each call it receives as "name.call",
 * votes as told, and raises the given exception in the named call.
 */

class Recorder implements SubtransactionAwareResourceOperations, SynchronizationOperations
    {
    /**
     * Returned by prepare. Tests set it right after registering, before the transaction ends.
     */
    Vote vote = Vote.VoteCommit;
    /**
     * Set by commit_subtransaction to the coordinator it receives, so tests can check which parent
     * inherited the resource.
     */
    Coordinator parent;

    Recorder (String name, List<String> log)
	{
	this.name = name;
	this.log = log;
	}

    /**
     * Registers the recorder as a plain Resource and returns it, so the caller can change its vote
     * or failure.
     */
    static Recorder register (Control control, String name, List<String> log) throws Exception
	{
	Recorder recorder = new Recorder(name, log);
	control.get_coordinator().register_resource(recorder.resource());
	return recorder;
	}

    /**
     * Returns this so the call chains onto a constructor or register. The exception is raised in
     * addition to logging, never in place of it.
     */
    Recorder fail (String call, Exception failure)
	{
	failIn = call;
	this.failure = failure;
	return this;
	}

    /**
     * Every call creates and connects a new tie, and all the ties delegate to this same recorder
     * and its log.
     */
    Resource resource ()
	{
	return connect(new Resource_Tie(this));
	}

    SubtransactionAwareResource subtranAware ()
	{
	return connect(new SubtransactionAwareResource_Tie(this));
	}

    Synchronization synchronization ()
	{
	return connect(new Synchronization_Tie(this));
	}

    public Vote prepare ()
	{
	call("prepare");
	return vote;
	}

    public void rollback ()
	{
	call("rollback");
	}

    public void commit ()
	{
	call("commit");
	}

    public void commit_one_phase ()
	{
	call("commit_one_phase");
	}

    public void forget ()
	{
	call("forget");
	}

    public void commit_subtransaction (Coordinator parent)
	{
	this.parent = parent;
	call("commit_subtransaction");
	}

    public void rollback_subtransaction ()
	{
	call("rollback_subtransaction");
	}

    public void before_completion ()
	{
	call("before_completion");
	}

    public void after_completion (Status status)
	{
	// Logs the numeric status value, which tests compare with constants such as
	// Status._StatusCommitted.
	call("after_completion " + status.value());
	}

    private void call (String what)
	{
	// The entry is logged before any exception is raised, so a failing call still appears in the
	// log.
	log.add(name + "." + what);

	// When fail was never called, failIn is null, equals returns false, and nothing is raised.
	if (what.equals(failIn))
	    Recorder.<RuntimeException>raise(failure);
	}

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise (Exception e) throws E
	{
	throw (E) e;
	}

    private static <T extends org.omg.CORBA.Object> T connect (T servant)
	{
	// Connecting the servant lets the ORB dispatch remote calls to it.
	ORBInterface.orb().connect(servant);
	return servant;
	}

    private final String name;
    private final List<String> log;
    private String failIn;
    private Exception failure;
    }
