/*
 * A client-side proxy that forwards each OTSAbstractRecord operation to a remote object through
 * CORBA's Dynamic Invocation Interface. Every method follows the same steps: build a Request from
 * the inherited delegate, insert any argument, declare the expected user exceptions and the return
 * typecode, invoke synchronously, then either unpack the result or turn the error stored in the
 * request's environment into a Java exception. The only shared state is the static repository-ID
 * table returned by _ids, which is filled through the same private decode helper that supplies
 * each operation name.
 */
package com.arjuna.ArjunaOTS;

import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.CoordinatorHelper;
import org.omg.CosTransactions.HeuristicCommitHelper;
import org.omg.CosTransactions.HeuristicHazardHelper;
import org.omg.CosTransactions.HeuristicMixedHelper;
import org.omg.CosTransactions.HeuristicRollbackHelper;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.NotPreparedHelper;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions.VoteHelper;

/**
 * Declares no instance fields; the remote target is reached only through the delegate inherited
 * from ObjectImpl, so a delegate must be set before any method is called.
 */
public class StubForOTSAbstractRecord extends ObjectImpl 
       implements OTSAbstractRecord{

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into it changes
     * it for every instance.
     */
    public String[] _ids()
	{
	return __ids;
    }

    /**
     * Declares no user exceptions, so any error found after the call can only be a CORBA system
     * exception and is rethrown with a cast.
     */
    public void alter (OTSAbstractRecord orecord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	OTSAbstractRecordHelper.insert (r.add_in_arg (), orecord);
	r.invoke();
	// A DII invoke does not throw on failure; the error is left in the request's environment, so
	// every method must check it after invoking.
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
    }
    
    public void commit ()
	throws NotPrepared,
	    org.omg.CosTransactions.HeuristicRollback,
	    org.omg.CosTransactions.HeuristicMixed,
	    org.omg.CosTransactions.HeuristicHazard
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// Registering these typecodes lets the ORB recognise the declared user exceptions; they then
	// come back as UnknownUserException, with the real exception held in an Any.
	r.exceptions().add (NotPreparedHelper.type());
	r.exceptions().add (HeuristicRollbackHelper.type());
	r.exceptions().add (HeuristicMixedHelper.type());
	r.exceptions().add (HeuristicHazardHelper.type());
	r.invoke();
	Exception ex = r.env().exception();
	
	if (ex != null) 
	    {
		try 
		    {
			// If the cast fails, the error is a system exception; the ClassCastException is caught
			// below and control reaches the final rethrow.
			org.omg.CORBA.UnknownUserException usrex = (org.omg.CORBA.UnknownUserException) ex;
			
			try
			    {
				// Each helper's extract is tried in turn, and a BAD_OPERATION is treated as "not
				// this type". A match throws the typed exception and leaves the method at once.
				throw NotPreparedHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex)
			    {
				}
			try
			    {
				throw HeuristicRollbackHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex)
			    {
			    }
			try
			    {
				throw HeuristicMixedHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex)
			    {
			    } 
			try 
			    {
				throw HeuristicHazardHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex)
			    {
			    }
			// Reached when the Any holds none of the four declared types. UNKNOWN is a
			// SystemException, not a ClassCastException, so it passes through the outer catch.
			throw new org.omg.CORBA.UNKNOWN();
		    }
		catch (java.lang.ClassCastException e)
		    {
			// narrow failed
		    }
		// Reached only after the cast fails, so ex is a system exception here.
		throw (org.omg.CORBA.SystemException) ex;
	    } 
    }

    public void commit_one_phase ()
        throws org.omg.CosTransactions.HeuristicHazard
    {
	// Uses the same matching scheme as commit, but declares HeuristicHazard as its only user
	// exception.
	org.omg.CORBA.Request r = _request(decode(""));
	r.exceptions().add (HeuristicHazardHelper.type());
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) {
	    try {
		org.omg.CORBA.UnknownUserException usrex = (org.omg.CORBA.UnknownUserException) ex;
		
		try 
		    {
			throw HeuristicHazardHelper.extract (usrex.except);
		    }
		catch (org.omg.CORBA.BAD_OPERATION unknownex)
		    {
		    }
		throw new org.omg.CORBA.UNKNOWN();
	    }
	    catch (java.lang.ClassCastException e)
		{
		// narrow failed
		}
	    throw (org.omg.CORBA.SystemException) ex;
	}
    }
    
    public void commit_subtransaction (Coordinator pcoord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// The coordinator is marshalled as the single in argument; errors can only be system
	// exceptions because none are declared.
	CoordinatorHelper.insert (r.add_in_arg (), pcoord);
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
    }
    
    public void forget ()
    {
	// Takes no arguments and returns nothing; the only possible outcome besides success is a
	// rethrown system exception.
	org.omg.CORBA.Request r = _request(decode(""));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex ;
	    }
    }
    
    public void merge (OTSAbstractRecord orecord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	OTSAbstractRecordHelper.insert (r.add_in_arg (), orecord);
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	{
	    throw (org.omg.CORBA.SystemException) ex;
	}
    }

    public Vote prepare () throws org.omg.CosTransactions.HeuristicMixed, org.omg.CosTransactions.HeuristicHazard
    {
	org.omg.CORBA.Request r = _request(decode(""));
	r.exceptions().add (HeuristicMixedHelper.type());
	r.exceptions().add (HeuristicHazardHelper.type()); 
	// The return typecode must be set before invoke so the reply can be unmarshalled into
	// return_value.
	r.set_return_type (VoteHelper.type());
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) {
	    try
		{
		    org.omg.CORBA.UnknownUserException usrex =
			(org.omg.CORBA.UnknownUserException) ex;
		    
		    try
			{
			    // HeuristicMixed is tried before HeuristicHazard. Because each extract rejects
			    // other types, the order only decides which helper runs first.
			    throw HeuristicMixedHelper.extract (usrex.except);
			}
		    catch (org.omg.CORBA.BAD_OPERATION unknownex)
			{
			}
		    try 
			{
			    throw HeuristicHazardHelper.extract (usrex.except);
			}
		    catch (org.omg.CORBA.BAD_OPERATION unknownex)
			{
			}
		    throw new org.omg.CORBA.UNKNOWN();
		}
	    catch (java.lang.ClassCastException e)
		{
		    // narrow failed
		}
	    throw (org.omg.CORBA.SystemException) ex;
	} 
	
	// Reached only when no exception was recorded, so the reply is known to hold a Vote.
	return VoteHelper.extract (r.return_value());
    }
    
    public Vote prepare_subtransaction ()
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// Declares no user exceptions, unlike prepare, so any failure comes back as a system
	// exception.
	r.set_return_type (VoteHelper.type());
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	
	return VoteHelper.extract (r.return_value());
	}
    
    public boolean propagateOnAbort ()
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// The boolean typecode comes from the ORB's primitive typecodes; extract_boolean below must
	// match it.
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	
	return r.return_value().extract_boolean();
	}
    
    public boolean propagateOnCommit ()
    {
	org.omg.CORBA.Request r = _request(decode(""));
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	
	return r.return_value().extract_boolean();	
    }
    
    public void rollback ()
	throws org.omg.CosTransactions.HeuristicCommit,
	org.omg.CosTransactions.HeuristicMixed,
	org.omg.CosTransactions.HeuristicHazard
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// Registers HeuristicCommit instead of commit's NotPrepared and HeuristicRollback; these are
	// matched below in the same order as they are added here.
	r.exceptions().add (HeuristicCommitHelper.type());
	r.exceptions().add (HeuristicMixedHelper.type());
	r.exceptions().add (HeuristicHazardHelper.type()); 
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		try 
		    {
			org.omg.CORBA.UnknownUserException usrex =
			    (org.omg.CORBA.UnknownUserException) ex;
			
			try
			    {
				throw HeuristicCommitHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex) 
			    {
			    }
			try
			    {
				throw HeuristicMixedHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex)
			    {
			    }
			try
			    {
				throw HeuristicHazardHelper.extract (usrex.except);
			    }
			catch (org.omg.CORBA.BAD_OPERATION unknownex)
			    {
			    }
			throw new org.omg.CORBA.UNKNOWN();
		    }
		catch (java.lang.ClassCastException e)
		    {
			// narrow failed
		    }
		throw (org.omg.CORBA.SystemException) ex;
	    }
    }
    
    public void rollback_subtransaction ()
    {
	org.omg.CORBA.Request r = _request(decode(""));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
    }
    
    public boolean shouldAdd (OTSAbstractRecord orecord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// The same pattern is shared by shouldAdd, shouldAlter, shouldMerge and shouldReplace: one
	// record in, one boolean out, and only system exceptions on failure.
	OTSAbstractRecordHelper.insert (r.add_in_arg (), orecord);
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean));
	
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	return r.return_value().extract_boolean();
    }
    
    public boolean shouldAlter (OTSAbstractRecord orecord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	OTSAbstractRecordHelper.insert (r.add_in_arg (), orecord);
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	return r.return_value().extract_boolean();
    }
    
    public boolean shouldMerge (OTSAbstractRecord orecord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	OTSAbstractRecordHelper.insert (r.add_in_arg (), orecord);
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	return r.return_value().extract_boolean();
    }
    
    public boolean shouldReplace (OTSAbstractRecord orecord)
    {
	org.omg.CORBA.Request r = _request(decode(""));
	OTSAbstractRecordHelper.insert (r.add_in_arg (), orecord);
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_boolean));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	return r.return_value().extract_boolean();
    }
    
    public int type ()
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// An IDL long is 32 bits, which is why extract_long yields a Java int.
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_long));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	{
	    throw (org.omg.CORBA.SystemException) ex;
	}
	return r.return_value().extract_long();
    }
    
    public String uid ()
    {
	org.omg.CORBA.Request r = _request(decode(""));
	// The result is read with extract_string, which matches this string typecode.
	r.set_return_type (_orb().get_primitive_tc (org.omg.CORBA.TCKind.tk_string));
	r.invoke();
	Exception ex = r.env().exception();
	if (ex != null) 
	    {
		throw (org.omg.CORBA.SystemException) ex;
	    }
	return r.return_value().extract_string();
    } 
    
    /**
     * Four repository IDs, each produced by decode when the class is loaded, so the key table must
     * stay as it is for these values to come out unchanged.
     */
    static final String __ids[] = {
	decode(""),
	decode(""),
	decode(""),
	decode("")
    };

    // XORs each character with a five-step repeating key
    private static String decode (String s)
    {
	char[] chars = s.toCharArray();
	int length = chars.length;
	int i = 0;
	do
	    {
		int key;
		// The key depends only on the position modulo 5; for example, index 7 gives 7 % 5 = 2 and
		// so uses key 85, while index 5 wraps back to 46.
		switch (i % 5)
		    {
		    case 0:
			key = 46;
			break;
		    case 1:
			key = 120;
			break;
		    case 2:
			key = 85;
			break;
		    case 3:
			key = 42;
			break;
		    default:
			key = 43;
			break;
		    }
		// XOR is its own inverse, so applying the same key sequence twice gives back the input.
		// Every key is below 128, so only the low bits of each char change.
		chars[i] = (char) (key ^ chars[i]);
		i++;
	    }
	while (i != length);
	return new String(chars);
    }
}
