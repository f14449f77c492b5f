/*
 * Implements a client-side proxy that forwards each coordinator operation to a remote object by
 * building a dynamic invocation Request, invoking it synchronously and unpacking the reply. Each
 * operation follows the same sequence: create the request by an operation name obtained from
 * decode, register any user exception typecodes, add in arguments, set the return typecode,
 * invoke, then check the request's environment for a failure. User exceptions arrive wrapped in
 * UnknownUserException and are matched against the declared helpers in turn, with UNKNOWN thrown
 * when none fits. All calls go through the ObjectImpl delegate, which must be attached before use.
 */
package com.arjuna.ArjunaOTS;

import org.omg.CORBA.Request;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.RecoveryCoordinator;
import org.omg.CosTransactions.Resource;
import org.omg.CosTransactions.Status;
import org.omg.CosTransactions.SubtransactionAwareResource;
import org.omg.CosTransactions.Synchronization;

/**
 * Client stub for UidCoordinator that invokes the coordinator operations
 * through the dynamic invocation interface and gives access to the
 * transaction uid.
 */

public class StubForUidCoordinator extends ObjectImpl implements UidCoordinator
{

    /**
     * Leaves the ObjectImpl delegate unset; an ORB or helper must attach one with _set_delegate
     * before any operation runs, since every method builds its Request through that delegate.
     */
    public StubForUidCoordinator ()
    {
    }

    /**
     * Type identifiers reported by _ids; both entries are produced by decode once, during static
     * initialisation of the class.
     */
    static final String[] ids =
    {
        decode(""), 
        decode("")
    }
    ;

    public String[] _ids()
    {
        // Hands back the shared static array itself rather than a copy.
        return ids;
    }

    /**
     * Serves as the template for the methods that declare user exceptions; the later ones differ
     * only in the helpers consulted and the argument or return typecodes.
     */
    public Control create_subtransaction()
           throws org.omg.CosTransactions.SubtransactionsUnavailable, org.omg.CosTransactions.Inactive
    {
        Request _request = _request(decode(""));
        // Registering these typecodes lets the ORB recognise the two declared user exceptions in
        // the reply and deliver them as an UnknownUserException holding the exception in an Any.
        _request.exceptions().add(org.omg.CosTransactions.SubtransactionsUnavailableHelper.type());
        _request.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        // Without a return typecode the reply value could not be read back as a Control by the
        // helper's extract.
        _request.set_return_type(org.omg.CosTransactions.ControlHelper.type());
        _request.invoke();
        // A failed invocation does not throw here; the exception is left in the request's
        // environment and must be checked before reading the return value.
        Exception _exception = _request.env().exception();
        if(_exception != null)
        {
            org.omg.CORBA.UnknownUserException _userEx;
            try
            {
                // A cast failure means the failure was not a wrapped user exception, so it is
                // rethrown as a system exception.
                _userEx = (org.omg.CORBA.UnknownUserException)_exception;
            }
            catch(ClassCastException c)
            {
                throw (org.omg.CORBA.SystemException)_exception;
            }
            try
            {
                // The code treats BAD_OPERATION from a helper's extract as a type mismatch, so
                // each declared exception is tried in turn: SubtransactionsUnavailable first, then
                // Inactive.
                throw org.omg.CosTransactions.SubtransactionsUnavailableHelper.extract(_userEx.except);
            }
            catch(org.omg.CORBA.BAD_OPERATION b)
            {
                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(_userEx.except);
                }
                catch(org.omg.CORBA.BAD_OPERATION _b)
                {
                    // Reached only when the wrapped exception matches neither declared type.
                    throw new org.omg.CORBA.UNKNOWN();
                }
            }
        } else
        {
            return org.omg.CosTransactions.ControlHelper.extract(_request.return_value());
        }
    }

    /**
     * Declares no user exceptions, so any failure is rethrown directly as a system exception and a
     * successful reply is read as a Status.
     */
    public Status get_parent_status()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(org.omg.CosTransactions.StatusHelper.type());
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return org.omg.CosTransactions.StatusHelper.extract(_request.return_value());
    }

    /**
     * Same request shape as get_parent_status, sent under its own operation name.
     */
    public Status get_status()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(org.omg.CosTransactions.StatusHelper.type());
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return org.omg.CosTransactions.StatusHelper.extract(_request.return_value());
    }

    /**
     * Same request shape as get_parent_status, sent under its own operation name.
     */
    public Status get_top_level_status()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(org.omg.CosTransactions.StatusHelper.type());
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return org.omg.CosTransactions.StatusHelper.extract(_request.return_value());
    }

    public String get_transaction_name()
    {
        Request _request = _request(decode(""));
        // The return typecode is the ORB's primitive string type, so the reply is read with
        // extract_string.
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_string));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_string();
    }

    /**
     * Only Inactive is declared, so a wrapped user exception of any other type ends in UNKNOWN.
     */
    public PropagationContext get_txcontext()
           throws org.omg.CosTransactions.Inactive
    {
        Request _request = _request(decode(""));
        _request.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        _request.set_return_type(org.omg.CosTransactions.PropagationContextHelper.type());
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
        {
            org.omg.CORBA.UnknownUserException _userEx;
            try
            {
                _userEx = (org.omg.CORBA.UnknownUserException)_exception;
            }
            catch(ClassCastException c)
            {
                throw (org.omg.CORBA.SystemException)_exception;
            }
            try
            {
                throw org.omg.CosTransactions.InactiveHelper.extract(_userEx.except);
            }
            catch(org.omg.CORBA.BAD_OPERATION b)
            {
                throw new org.omg.CORBA.UNKNOWN();
            }
        } else
        {
            return org.omg.CosTransactions.PropagationContextHelper.extract(_request.return_value());
        }
    }

    /**
     * The IDL unsigned long result is read into a Java int, so values above 2147483647 come back
     * negative; for example 4294967295 is returned as -1.
     */
    public int hash_top_level_tran()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_ulong();
    }

    /**
     * Same unsigned-to-int reading as hash_top_level_tran applies to this result.
     */
    public int hash_transaction()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_ulong));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_ulong();
    }

    /**
     * Sends the given coordinator as the single in argument and reads a boolean reply.
     */
    public boolean is_ancestor_transaction(Coordinator coordinator)
    {
        Request _request = _request(decode(""));
        // add_in_arg appends an empty Any for an in parameter, which the helper then fills with
        // the coordinator reference.
        org.omg.CosTransactions.CoordinatorHelper.insert(_request.add_in_arg(), coordinator);
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_boolean();
    }

    /**
     * Same argument and reply handling as is_ancestor_transaction, sent under its own operation
     * name.
     */
    public boolean is_descendant_transaction(Coordinator coordinator)
    {
        Request _request = _request(decode(""));
        org.omg.CosTransactions.CoordinatorHelper.insert(_request.add_in_arg(), coordinator);
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_boolean();
    }

    /**
     * Same argument and reply handling as is_ancestor_transaction, sent under its own operation
     * name.
     */
    public boolean is_related_transaction(Coordinator coordinator)
    {
        Request _request = _request(decode(""));
        org.omg.CosTransactions.CoordinatorHelper.insert(_request.add_in_arg(), coordinator);
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_boolean();
    }

    /**
     * Same argument and reply handling as is_ancestor_transaction, sent under its own operation
     * name.
     */
    public boolean is_same_transaction(Coordinator coordinator)
    {
        Request _request = _request(decode(""));
        org.omg.CosTransactions.CoordinatorHelper.insert(_request.add_in_arg(), coordinator);
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_boolean();
    }

    /**
     * Takes no arguments; the boolean reply is read straight from the return value.
     */
    public boolean is_top_level_transaction()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_boolean));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_boolean();
    }

    /**
     * Combines an in argument with a declared user exception; on success the reply is read as a
     * RecoveryCoordinator.
     */
    public RecoveryCoordinator register_resource(Resource rsr)
           throws org.omg.CosTransactions.Inactive
    {
        Request _request = _request(decode(""));
        _request.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        // The resource is inserted after the exception list is set up; both must be in place
        // before invoke.
        org.omg.CosTransactions.ResourceHelper.insert(_request.add_in_arg(), rsr);
        _request.set_return_type(org.omg.CosTransactions.RecoveryCoordinatorHelper.type());
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
        {
            org.omg.CORBA.UnknownUserException _userEx;
            try
            {
                _userEx = (org.omg.CORBA.UnknownUserException)_exception;
            }
            catch(ClassCastException c)
            {
                throw (org.omg.CORBA.SystemException)_exception;
            }
            try
            {
                throw org.omg.CosTransactions.InactiveHelper.extract(_userEx.except);
            }
            catch(org.omg.CORBA.BAD_OPERATION b)
            {
                throw new org.omg.CORBA.UNKNOWN();
            }
        } else
        {
            return org.omg.CosTransactions.RecoveryCoordinatorHelper.extract(_request.return_value());
        }
    }

    /**
     * Has no return value, so no return typecode is set and a reply without an exception simply
     * returns.
     */
    public void register_subtran_aware(SubtransactionAwareResource r)
           throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.NotSubtransaction
    {
        Request _request = _request(decode(""));
        _request.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        _request.exceptions().add(org.omg.CosTransactions.NotSubtransactionHelper.type());
        org.omg.CosTransactions.SubtransactionAwareResourceHelper.insert(_request.add_in_arg(), r);
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
        {
            org.omg.CORBA.UnknownUserException _userEx;
            try
            {
                _userEx = (org.omg.CORBA.UnknownUserException)_exception;
            }
            catch(ClassCastException c)
            {
                throw (org.omg.CORBA.SystemException)_exception;
            }
            try
            {
                // Inactive is tried before NotSubtransaction; a match on either is thrown to the
                // caller.
                throw org.omg.CosTransactions.InactiveHelper.extract(_userEx.except);
            }
            catch(org.omg.CORBA.BAD_OPERATION b)
            {
                try
                {
                    throw org.omg.CosTransactions.NotSubtransactionHelper.extract(_userEx.except);
                }
                catch(org.omg.CORBA.BAD_OPERATION _b)
                {
                    throw new org.omg.CORBA.UNKNOWN();
                }
            }
        }
    }

    /**
     * Void like register_subtran_aware, with Inactive tried before SynchronizationUnavailable when
     * unpacking a user exception.
     */
    public void register_synchronization(Synchronization synchronization)
           throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.SynchronizationUnavailable
    {
        Request _request = _request(decode(""));
        _request.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        _request.exceptions().add(org.omg.CosTransactions.SynchronizationUnavailableHelper.type());
        org.omg.CosTransactions.SynchronizationHelper.insert(_request.add_in_arg(), synchronization);
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
        {
            org.omg.CORBA.UnknownUserException _userEx;
            try
            {
                _userEx = (org.omg.CORBA.UnknownUserException)_exception;
            }
            catch(ClassCastException c)
            {
                throw (org.omg.CORBA.SystemException)_exception;
            }
            try
            {
                throw org.omg.CosTransactions.InactiveHelper.extract(_userEx.except);
            }
            catch(org.omg.CORBA.BAD_OPERATION b)
            {
                try
                {
                    throw org.omg.CosTransactions.SynchronizationUnavailableHelper.extract(_userEx.except);
                }
                catch(org.omg.CORBA.BAD_OPERATION _b)
                {
                    throw new org.omg.CORBA.UNKNOWN();
                }
            }
        }
    }

    /**
     * Takes no arguments and returns nothing; only Inactive is recognised among user exceptions.
     */
    public void rollback_only()
           throws org.omg.CosTransactions.Inactive
    {
        Request _request = _request(decode(""));
        _request.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
        {
            org.omg.CORBA.UnknownUserException _userEx;
            try
            {
                _userEx = (org.omg.CORBA.UnknownUserException)_exception;
            }
            catch(ClassCastException c)
            {
                throw (org.omg.CORBA.SystemException)_exception;
            }
            try
            {
                throw org.omg.CosTransactions.InactiveHelper.extract(_userEx.except);
            }
            catch(org.omg.CORBA.BAD_OPERATION b)
            {
                throw new org.omg.CORBA.UNKNOWN();
            }
        }
    }

    /**
     * Reads the reply as a primitive string, the same way as get_transaction_name.
     */
    public String topLevelUid()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_string));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_string();
    }

    /**
     * Same request shape as topLevelUid, sent under its own operation name.
     */
    public String uid()
    {
        Request _request = _request(decode(""));
        _request.set_return_type(_orb().get_primitive_tc(org.omg.CORBA.TCKind.tk_string));
        _request.invoke();
        Exception _exception = _request.env().exception();
        if(_exception != null)
            throw (org.omg.CORBA.SystemException)_exception;
        else
            return _request.return_value().extract_string();
    }

    // XORs each character with a repeating cycle of five keys.
    private static String decode(String    s)
{
    // Works on a copy of the characters, so the input string is left unchanged.
    char c[] = s.toCharArray();
    // Key applied to the current character; it starts at 37 and is replaced after each character.
    int state = 37;
    // Counts characters since the key cycle last restarted and selects the key for the next
    // character.
    int i = 0;
    int l = c.length;
    // The loop has no condition of its own and ends only through the break once the last character
    // is done.
    for(int x = 0;; x++)
    {
        // XOR is its own inverse, so running the same routine twice over a string gives back the
        // original.
        c[x] = (char)(c[x] ^ state);
        i++;
        // The exit test comes before the switch, so the final character never advances the key.
        if(x + 1 == l)
            break;
        // After the first to fifth characters of a cycle the key becomes 17, 101, 10, 70 and then
        // 37 again; tracing seven characters gives keys 37, 17, 101, 10, 70, 37, 17.
        switch(i)
        {
        case 1: // '\001'
            state = 17;
            break;

        case 2: // '\002'
            state = 101;
            break;

        case 3: // '\003'
            state = 10;
            break;

        case 4: // '\004'
            state = 70;
            break;

        case 5: // '\005'
            state = 37;
            // Resetting the counter here lets the next character hit case 1 again, which makes the
            // cycle length five.
            i = 0;
            break;
        }
    }

    return new String(c);
}

}
