/*
 * Tracks one action's status and the Resources registered with it, and ends the action: doPrepare
 * followed by doPhase2Commit or doPhase2Abort for a top-level action, and doNestedEnd for a nested
 * one. These methods share _resources and _status and run under the action's own lock. phase2 is
 * private and is reached only from those synchronized methods. Every action is pushed on the
 * static allActions list when it is built, and it stays there until OTS_Control.destroy removes
 * it.
 */
package com.arjuna.JavaArjunaLite.Atomic;

import com.arjuna.JavaGandiva.Common.Uid;
import com.arjuna.JavaGandiva.Template.SimpleUidList;

import java.util.Vector;

import org.omg.CORBA.SystemException;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.SubtransactionAwareResourceHelper;
import org.omg.CosTransactions.Vote;

/**
 * The action engine. A top-level action ends in two phases over the
 * resources registered with it; a nested action hands its resources on to
 * its parent when it commits, rolls them back when it rolls back, and tells
 * its subtransaction-aware resources either way.
 */

public class BasicAction extends StateManager
    {
    /* The values of status(). */

    public static final int RUNNING = 0;
    public static final int PREPARING = 1;
    public static final int ABORT_ONLY = 3;
    public static final int ABORTED = 4;
    public static final int PREPARED = 5;
    public static final int COMMITTED = 7;
    public static final int H_ROLLBACK = 11;
    public static final int H_COMMIT = 12;
    public static final int H_MIXED = 13;
    public static final int H_HAZARD = 14;

    /* The values of doPrepare(). */

    public static final int PREPARE_OK = 0;
    public static final int PREPARE_NOTOK = 1;
    public static final int PREPARE_READONLY = 2;
    public static final int HEURISTIC_MIXED = 5;
    public static final int HEURISTIC_HAZARD = 6;

    /* The actions of this process, until their control is destroyed. */

    public static SimpleUidList allActions = new SimpleUidList();

    /**
     * A null parent makes a top-level action; doNestedEnd dereferences _parent, so it is meant
     * only for nested actions.
     */
    public BasicAction (Uid objUid, BasicAction parent)
	{
	super(objUid);

	_parent = parent;
	allActions.push(this);
	}

    public final synchronized int status ()
	{
	return _status;
	}

    public final BasicAction parent ()
	{
	return _parent;
	}

    public final synchronized boolean running ()
	{
	// ABORT_ONLY still counts as running, so a marked action can still be ended, though only by
	// rolling back.
	return (_status == RUNNING) || (_status == ABORT_ONLY);
	}

    protected final synchronized void add (Resource resource)
	{
	_resources.addElement(resource);
	}

    protected final synchronized void addSubtranAware (SubtransactionAwareResource resource)
	{
	_subtranAware.addElement(resource);
	}

    /*
     * Phase one. Those that vote to commit are kept for phase two; a
     * read-only vote leaves the action. Any other answer rolls back those
     * that voted to commit and those not asked yet.
     */

    protected synchronized int doPrepare ()
	{
	// A marked action starts with PREPARE_NOTOK, so the loop below never runs, i stays 0 and every
	// resource is rolled back.
	int outcome = ((_status == ABORT_ONLY) ? PREPARE_NOTOK : PREPARE_OK);
	Vector<Resource> toPrepare = _resources;
	int i = 0;

	// A fresh list collects only the resources that vote to commit, so phase two never touches a
	// read-only voter.
	_resources = new Vector<Resource>();
	_status = PREPARING;

	// Stops at the first answer that is neither a commit vote nor a read-only vote; i then points
	// just past the resource that gave it.
	while ((outcome == PREPARE_OK) && (i < toPrepare.size()))
	    {
	    Resource resource = toPrepare.elementAt(i++);

	    try
		{
		Vote vote = resource.prepare();

		if (vote == Vote.VoteCommit)
		    _resources.addElement(resource);
		else if (vote == Vote.VoteRollback)
		    outcome = PREPARE_NOTOK;
		}
	    catch (HeuristicMixed e)
		{
		outcome = HEURISTIC_MIXED;
		}
	    catch (HeuristicHazard e)
		{
		outcome = HEURISTIC_HAZARD;
		}
	    catch (SystemException e)
		{
		outcome = PREPARE_NOTOK;
		}
	    }

	// Example: A votes commit, B read-only, C rollback, and D is not asked; i is 3, _resources is
	// [A], the sublist adds D, and phase2 rolls back only A and D. The status phase2 sets is kept
	// unless a phase-one heuristic overrides it below.
	if (outcome != PREPARE_OK)
	    {
	    _resources.addAll(toPrepare.subList(i, toPrepare.size()));

	    int end = phase2(false);

	    // A hazard from phase one always wins; a mixed outcome becomes hazard only if the rollback
	    // also met a hazard, and otherwise stays mixed whatever phase2 found.
	    if ((outcome == HEURISTIC_HAZARD) || ((outcome == HEURISTIC_MIXED) && (end == H_HAZARD)))
		_status = H_HAZARD;
	    else if (outcome == HEURISTIC_MIXED)
		_status = H_MIXED;

	    return outcome;
	    }

	// Every resource voted read-only, or none was registered, so nothing is left for phase two and
	// the action is already committed.
	if (_resources.isEmpty())
	    {
	    _status = COMMITTED;

	    return PREPARE_READONLY;
	    }

	_status = PREPARED;

	return PREPARE_OK;
	}

    protected synchronized int doPhase2Commit ()
	{
	return phase2(true);
	}

    protected synchronized int doPhase2Abort ()
	{
	return phase2(false);
	}

    /*
     * Ends a nested action. Resources registered with it pass to the
     * parent on commit and are rolled back on rollback; those that are
     * subtransaction-aware are told either way.
     */

    protected synchronized void doNestedEnd (boolean commit, Coordinator parentCoordinator)
	{
	// Starts from the resources registered as subtransaction-aware and adds those in _resources
	// that narrow to that type, so each of them hears the outcome.
	Vector<SubtransactionAwareResource> aware = new Vector<SubtransactionAwareResource>(_subtranAware);

	for (Resource resource : _resources)
	    {
	    SubtransactionAwareResource subtranAware = narrow(resource);

	    if (subtranAware != null)
		aware.addElement(subtranAware);

	    // On commit the parent takes the resource and will ask it in its own two phases; the
	    // parent's lock is taken while this action's lock is held.
	    if (commit)
		_parent.add(resource);
	    else if (subtranAware == null)
		{
		try
		    {
		    resource.rollback();
		    }
		catch (Exception e)
		    {
		    }
		}
	    }

	for (SubtransactionAwareResource resource : aware)
	    {
	    try
		{
		if (commit)
		    resource.commit_subtransaction(parentCoordinator);
		else
		    resource.rollback_subtransaction();
		}
	    catch (SystemException e)
		{
		}
	    }

	// The status is set whatever the resources answered, so a nested end never reports a
	// heuristic.
	_status = (commit ? COMMITTED : ABORTED);
	}

    protected final synchronized void preventCommit ()
	{
	// Sets ABORT_ONLY from any status; the callers in OTS_Transaction reach this only while the
	// action is running.
	_status = ABORT_ONLY;
	}

    /*
     * Phase two: the final status tells whether any resource decided
     * otherwise on its own.
     */

    private int phase2 (boolean commit)
	{
	// done counts resources that did as asked; against counts those that had already decided the
	// other way on their own.
	int done = 0;
	int against = 0;
	boolean mixed = false;
	boolean hazard = false;

	for (Resource resource : _resources)
	    {
	    try
		{
		if (commit)
		    resource.commit();
		else
		    resource.rollback();

		done++;
		}
	    catch (HeuristicRollback | HeuristicCommit e)
		{
		against++;
		}
	    catch (HeuristicMixed e)
		{
		mixed = true;
		}
	    catch (Exception e)
		{
		hazard = true;
		}
	    }

	// Cleared so that a later phase2 finds nothing to do and reports COMMITTED or ABORTED.
	_resources.clear();

	// Example on commit: two resources commit and one throws HeuristicRollback, giving done 2,
	// against 1 and H_MIXED; if all three throw it, the result is H_ROLLBACK. Any other exception
	// gives H_HAZARD whatever the counts.
	if (hazard)
	    _status = H_HAZARD;
	else if (mixed || ((against > 0) && (done > 0)))
	    _status = H_MIXED;
	else if (against > 0)
	    _status = (commit ? H_ROLLBACK : H_COMMIT);
	else
	    _status = (commit ? COMMITTED : ABORTED);

	return _status;
	}

    private static SubtransactionAwareResource narrow (Resource resource)
	{
	try
	    {
	    return SubtransactionAwareResourceHelper.narrow(resource);
	    }
	catch (SystemException e)
	    {
	    // A failed narrowing is treated as a plain resource, so doNestedEnd rolls it back instead
	    // of sending it rollback_subtransaction.
	    return null;
	    }
	}

    private final BasicAction _parent;
    private int _status = RUNNING;
    private Vector<Resource> _resources = new Vector<Resource>();
    private final Vector<SubtransactionAwareResource> _subtranAware = new Vector<SubtransactionAwareResource>();
    }
