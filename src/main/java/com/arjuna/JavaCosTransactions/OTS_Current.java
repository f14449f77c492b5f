/*
 * Implements the CosTransactions Current interface by keeping, for each thread, a stack of Control
 * references in controlStacks, with the head taken as that thread's current transaction. begin
 * pushes either a new top-level control or a subtransaction of the head; commit and rollback end
 * the head and then pop it. suspend and resume empty the thread's stack, and resume rebuilds it
 * with the control's ancestors below it. Every push and pop is mirrored on ThreadActionData when
 * the control maps to a local action, so both stacks must change only through pushControl and
 * popControl. Timeouts are also stored per thread and apply only to top-level begins.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.ArjunaOTS.ActionControl;
import com.arjuna.ArjunaOTS.ActionControlHelper;
import com.arjuna.ArjunaOTS.ActiveThreads;
import com.arjuna.ArjunaOTS.ActiveTransaction;
import com.arjuna.ArjunaOTS.BadControl;
import com.arjuna.ArjunaOTS.Destroyed;
import com.arjuna.JavaArjunaLite.Atomic.BasicAction;
import com.arjuna.JavaArjunaLite.Thread.ThreadActionData;
import com.arjuna.JavaGandiva.Template.SimpleUidList;
import com.arjuna.JavaGandiva.Template.UidListElementWrapper;
import com.arjuna.OrbCommon.ORBInterface;

import java.util.Hashtable;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.InvalidControl;
import org.omg.CosTransactions.NoTransaction;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionsUnavailable;
import org.omg.CosTransactions.Terminator;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.Unavailable;
import org.omg.CosTransactions._CurrentImplBase;

public 	class OTS_Current extends _CurrentImplBase
    {
    public OTS_Current()
	{
	// Registers this object with the ORB so it can be invoked as a CORBA object.
	ORBInterface.orb().connect(this);
	}
    
    public void begin() throws SubtransactionsUnavailable, SystemException
	{
	Control txControl = current();
	TransactionFactory factory = OTS.factory();
	Control ctl = null;
	Coordinator coord = null;
	// With no transaction on this thread a top-level one is created using the thread's timeout,
	// which is 0 when none was set; otherwise the new transaction is nested under the head.
	if (txControl == null)
	    {
	    ctl = factory.create(get_timeout());
	    }
	else
	    {
	    try
		{
		/*
		 * Try to create a subtransaction of the current transaction.
		 */
		
		coord = txControl.get_coordinator();
		// A null coordinator, Unavailable or Inactive all surface as INVALID_TRANSACTION, and
		// nothing is pushed.
		if (coord != null)
		    ctl = coord.create_subtransaction();
		else
		    throw new INVALID_TRANSACTION(0, CompletionStatus.COMPLETED_NO);  // invalid transaction
		}
	    catch (Unavailable exUA)
		{
		throw new INVALID_TRANSACTION(0, CompletionStatus.COMPLETED_NO);  // invalid transaction
		}
	    catch (Inactive exIA)
		{
		throw new INVALID_TRANSACTION(0, CompletionStatus.COMPLETED_NO);  // invalid transaction
		}
	    }

	// Reached only when creation succeeded, so a failed begin leaves the thread's stack unchanged.
	pushControl(ctl);
	}

    public void commit(boolean report_heuristics) throws NoTransaction, HeuristicMixed, HeuristicHazard, SystemException
	{
	Control txControl = current();
	if (txControl != null)
	    {
	    Terminator term = null;
	    try
		{
		term = txControl.get_terminator();
		}
	    catch (Unavailable exU)
		{
		// A terminator that cannot be obtained is reported as NoTransaction, the same as having no
		// transaction.
		term = null;
		}
	    if (term != null)
		{
		try
		    {
		    term.commit(report_heuristics);
		    // On success the head is popped and destroyed; destroy errors are only logged, so a
		    // completed commit never throws from here.
		    destroyCurrent();
		    }
		catch (TRANSACTION_ROLLEDBACK exTR)
		    {
		    // On failure the control is popped but not destroyed, so the thread's current moves
		    // back to the parent before the exception is rethrown.
		    popControl();
		    throw exTR;
		    }
		catch (HeuristicMixed exHM)
		    {
		    popControl();
		    throw exHM;
		    }
		catch (HeuristicHazard exHH)
		    {
		    popControl();
		    throw exHH;
		    }
		catch (SystemException exSE)
		    {
		    popControl();
		    throw exSE;
		    }
		}
	    else
		throw new NoTransaction();  // not a valid transaction reference
	    }
	else
	    throw new NoTransaction();  // no current transaction
	}

    public void resume(Control which) throws InvalidControl, SystemException
	{
	/*
	 * First suspend previous context to clear the stack.
	 */
	
	ActionControl txCA;
	boolean errorEncountered = false;
	
	// The stack is cleared first, so even a null or rejected control leaves the thread with no
	// transaction.
	popAll();

	if (which == null)
	    return;

	try
	    {
	    Coordinator coord = which.get_coordinator();
	    // For a nested transaction its ancestors go on the stack first, so the resumed control
	    // ends up at the head. The ActionControl path walks the parent chain directly; other
	    // controls take their parents from the propagation context.
	    if (!coord.is_top_level_transaction())
		{
		try
		    {
		    txCA = ActionControlHelper.narrow(which);
		    if (txCA == null)
			throw new BAD_PARAM();  // narrow failed
		    }
		catch (Exception exCONV)
		    {
		    txCA = null;
		    }
		if (txCA != null)
		    errorEncountered = pushParents(txCA);
		else
		    errorEncountered = pushParents(which);
		}
	    }
	catch (Exception exILM)
	    {
	    // Any failure, including a null coordinator, ends in InvalidControl and the control itself
	    // is not pushed.
	    errorEncountered = true;
	    }

	if (!errorEncountered)
	    pushControl(which);
	else
	    throw new InvalidControl();
	}

    public Control get_control() throws SystemException
	{
	return current();
	}

    public synchronized void set_timeout(int seconds) throws SystemException
	{
	// The value is stored per thread and is read only by begin when it creates a top-level
	// transaction.
	timeouts.put(Thread.currentThread(), new Integer(seconds));
	}

    public synchronized int get_timeout() throws SystemException
	{
	Integer i = (Integer) timeouts.get(Thread.currentThread());
	if (i != null)
	    return i.intValue();
	else
	    return 0;
	}

    public Control suspend() throws SystemException
	{
	/*
	 * Pop the current control, then clear the rest of this
	 * thread's stack.
	 */

	Control current = popControl();

	// With no transaction the call returns null and nothing else is touched.
	if (current == null)
	    return null;

	// Clears any ancestors left below the suspended control, so the thread ends with an empty
	// stack.
	popAll();

	return current;
	}

    public void rollback() throws NoTransaction, SystemException
	{
	Control txControl = current();
	if (txControl != null)
	    {
	    Terminator term = null;
	    try
		{
		term = txControl.get_terminator();
		}
	    catch (Unavailable exU)
		{
		term = null;
		}
	    if (term != null)
		{
		try
		    {
		    term.rollback();
		    // Follows the same pop-and-destroy path as commit; on failure the control is popped
		    // without being destroyed.
		    destroyCurrent();
		    }

		catch (INVALID_TRANSACTION exIT)
		    {
		    popControl();
		    throw exIT;
		    }
		catch (SystemException exSE)
		    {
		    popControl();
		    throw exSE;
		    }
		}
	    else
		throw new NoTransaction();  // not a valid transaction reference
	    }
	else
	    throw new NoTransaction();  // no current transaction
	}

    /**
     * Marks the transaction so that it can only roll back, without popping it; the thread stays
     * associated with it. Inactive is reported as NoTransaction.
     */
    public void rollback_only() throws NoTransaction, SystemException
	{
	Control txControl = current();
	
	if (txControl != null)
	    {
	    Coordinator coord = null;
	    try
		{
		coord = txControl.get_coordinator();
		}
	    catch (Unavailable exU)
		{
		coord = null;
		}
	    
	    if (coord != null)
		{
		try
		    {
		    coord.rollback_only();
		    }
		catch (Inactive exI)
		    {
		    /* not running */
		    throw new NoTransaction();  // no current transaction
		    }
		catch (SystemException exSE)
		    {
		    /* strange error */
		    throw exSE;
		    }
		}
	    else
		throw new NoTransaction();
	    }
	else
	    throw new NoTransaction();
	}

    /**
     * Never throws from the lookup: no control, or a coordinator that cannot be obtained, gives
     * StatusNoTransaction, and a failing get_status gives StatusUnknown.
     */
    public synchronized Status get_status() throws SystemException
	{    
	Control txControl = current();
	Coordinator coord = null;
	Status status = Status.StatusNoTransaction;

	if (txControl != null)
	    {
	    try
		{
		coord = txControl.get_coordinator();
		}
	    catch (Unavailable nA)
		{
		coord = null;
		}
	    catch (Exception e)
		{
		coord = null;
		}
	    
	    if (coord != null)
		{
		try
		    {
		    status = coord.get_status();
		    }
		catch (Exception e)
		    {
		    status = Status.StatusUnknown;
		    }
		}
	    }

	return status;
	}

    /**
     * Returns null when there is no transaction or its coordinator is unavailable; exceptions from
     * get_transaction_name itself propagate.
     */
    public java.lang.String get_transaction_name() throws SystemException
	{
	Control txControl = current();
	Coordinator coord = null;
	String txName = null;

	if (txControl != null)
	    {
	    try
		{
		coord = txControl.get_coordinator();
		}
	    catch (Unavailable nA)
		{
		coord = null;
		}

	    if (coord != null)
		txName = coord.get_transaction_name();
	    }

	return txName;
	}

    /**
     * Reads the head without removing it. popControl drops a thread's map entry once its list is
     * empty, so an entry that is present always has a head.
     */
    protected static synchronized Control current()
	{
	Control control = null;
	Object obj = controlStacks.get(Thread.currentThread());
	if (obj != null)
	    {
	    SimpleUidList l = (SimpleUidList) obj;
	    UidListElementWrapper te = (UidListElementWrapper) (l.head());
	    control = (Control) (te.value());
	    }
	return control;
	}

    /**
     * The list is created on the first push for a thread; storing it back under the same key is
     * harmless when it already existed.
     */
    private final synchronized void pushControl(Control c)
	{
	SimpleUidList l = null;

	Object obj = controlStacks.get(Thread.currentThread());
	if (obj != null)
	    l = (SimpleUidList) obj;
	else
	    l = new SimpleUidList();

	l.push(new UidListElementWrapper(c));

	controlStacks.put(Thread.currentThread(), l);

	// Only controls backed by a local action are mirrored, and popControl applies the same test so
	// the two stacks stay aligned.
	BasicAction action = OTS_Utility.localAction(c);
	if (action != null)
	    ThreadActionData.pushAction(action);
	}
    
    /**
     * Returns null when the thread has no stack. The map entry is removed when the list empties,
     * so current() then sees no transaction.
     */
    private final synchronized Control popControl()
	{
	Control current = null;
	Object obj = controlStacks.get(Thread.currentThread());
	
	if (obj != null)
	    {
	    SimpleUidList l = (SimpleUidList) obj;
	    UidListElementWrapper wrapper = (UidListElementWrapper) l.orderedPop();
	    current = (Control) wrapper.value();
	    if (l.size() != 0)
		controlStacks.put(Thread.currentThread(), l);
	    else
		{
		l = null;
		controlStacks.remove(Thread.currentThread());
		}
	    }
	
	if ((current != null) && (OTS_Utility.localAction(current) != null))
	    ThreadActionData.popAction();  // same thread does stack pops for this thread.

	return current;
	}

    private final synchronized void popAll()
	{
	// Repeats until popControl returns null, which happens once the thread's entry has been
	// removed.
	Control current = popControl();
	while (current != null)
	    current = popControl();
	}

    /**
     * Returns true on failure. The walk goes from the immediate parent upward and stops at the
     * first parent that does not narrow to ActionControl.
     */
    private final boolean pushParents(ActionControl ctl)
	{
	/*
	 * For a given control, get its parents and push onto the
	 * stack. Return true if we fail, else false.
	 */
	
	boolean failed = false;
  
	try
	    {
	    Control lastParent = ctl.getParentControl();
	    // Acts as a temporary stack: the walk fills it and the loop below drains it, pushing each
	    // ancestor onto the thread's stack.
	    SimpleUidList l = new SimpleUidList();

	    while (lastParent != null)
		{
		l.push(new UidListElementWrapper(lastParent));

		ActionControl tA = ActionControlHelper.narrow(lastParent);
		if (tA != null)
		    lastParent = tA.getParentControl();
		else
		    lastParent = null;
		}

	    UidListElementWrapper wrap = (UidListElementWrapper) (l.orderedPop());
	    while (wrap != null)
		{
		pushControl((Control) (wrap.value()));
		wrap = (UidListElementWrapper) (l.orderedPop());
		}
	    }
	catch (Exception e)
	    {
	    failed = true;
	    System.err.println(transform(""));
	    }

	return failed;
	}

    private final boolean pushParents(Control ctl)
	{
	// Starts as failed, so a null propagation context or any exception counts as failure;
	// exceptions are swallowed.
	boolean failed = true;
 
	try
	    {
	    PropagationContext ctx = ctl.get_coordinator().get_txcontext();
	    if (ctx != null)
		{
		// Goes from the last parent down to index 0, wrapping each coordinator and terminator pair
		// in a proxy; createProxy reuses an existing local control with the same Uid.
		for (int i = ctx.parents.length-1; i >= 0; i--)
		    pushControl(OTS_Factory.createProxy(ctx.parents[i].coord, ctx.parents[i].term));

		ctx = null;
		failed = false;
		}
	    }
	catch (Exception e)
	    {
	    }

	return failed;
	}

    /**
     * Pops the head and hands it to OTS.destroyControl, logging every failure so that it never
     * undoes a successful commit or rollback.
     */
    private final void destroyCurrent()
	{
	try
	    {
	    OTS.destroyControl(popControl());
	    }
	catch (ActiveThreads exAT)
	    {
	    System.err.println(transform(""));
	    }
	catch (BadControl exBC)
	    {
	    System.err.println(transform(""));
	    }
	catch (ActiveTransaction exAT)
	    {
	    System.err.println(transform(""));
	    }
	catch (Destroyed exD)
	    {
	    System.err.println(transform(""));
	    }
	catch (Exception e)
	    {
	    System.err.println(transform("")+e);
	    }
	}

    /**
     * XORs each character with _transform(position mod 5); for example, the character at position
     * 7 uses _transform(2). Applying the method twice returns the input.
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
            return 38;

        case 1: // '\001'
            return 92;

        case 2: // '\002'
            return 57;

        case 3: // '\003'
            return 15;

        case 4: // '\004'
            return 104;
        }
        // Not reached from transform, because its argument is always between 0 and 4.
        return 0;
    }

    /**
     * Maps each Thread to a SimpleUidList of UidListElementWrapper(Control). It is static, so all
     * OTS_Current instances share it.
     */
    private static Hashtable controlStacks = new Hashtable();
    /**
     * Maps each Thread to an Integer number of seconds; also static and shared.
     */
    private static Hashtable timeouts = new Hashtable();
    }
