/*
 * Client-side proxy that forwards transaction operations to a remote CORBA object through the
 * Dynamic Invocation Interface instead of precompiled marshalling code. Every method follows the
 * same sequence: build a Request with _request using an operation name produced by decode, list
 * the user exception typecodes the call may raise, marshal any argument into an in-arg Any, set
 * the return typecode, invoke, and then inspect the environment for a stored exception. User
 * exceptions come back wrapped in UnknownUserException and are matched against each declared
 * helper in turn, while anything else is rethrown as a SystemException. The only state of its own
 * is the static id array; the ORB and delegate come from ObjectImpl.
 */
package com.arjuna.ArjunaOTS;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;
import org.omg.CORBA.portable.ObjectImpl;

public class StubForArjunaTransaction extends ObjectImpl implements ArjunaTransaction
{
    /**
     * Each entry is built once by decode when the class loads, and all stub instances share this
     * one array.
     */
    static final String _ob_ids_[] = {decode(""),
                                      decode(""),
                                      decode(""),
                                      decode(""),
            };

    /**
     * ObjectImpl requires this override; it hands back the shared static array itself, not a copy.
     */
    public String[] _ids ()
    {
        return _ob_ids_;
    }

    /**
     * The boolean is the only argument, and no return typecode is set, so the call yields nothing
     * on success. The two heuristic exceptions are the only user exceptions this stub can surface.
     */
    public void commit(boolean report_heuristics) throws org.omg.CosTransactions.HeuristicMixed, org.omg.CosTransactions.HeuristicHazard
    {
        org.omg.CORBA.Request r = _request(decode(""));

        // Listing the exception typecodes before invoke lets the ORB recognise these user
        // exceptions in the reply and store them as an UnknownUserException whose except field
        // holds the Any.
        r.exceptions().add(org.omg.CosTransactions.HeuristicMixedHelper.type());
        r.exceptions().add(org.omg.CosTransactions.HeuristicHazardHelper.type());
        org.omg.CORBA.Any a = r.add_in_arg();
        a.insert_boolean(report_heuristics);

        // invoke does not throw a remote failure itself; the failure is recorded in the request's
        // environment and read back below.
        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                // If the stored exception is not an UnknownUserException, this cast raises
                // ClassCastException, which sends control to the outer catch that rethrows it as a
                // system exception.
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    // extract throws BAD_OPERATION when the Any holds a different exception type,
                    // so the empty catch falls through to the next candidate. A successful match
                    // is thrown as a user exception, which the ClassCastException handler does not
                    // catch.
                    throw org.omg.CosTransactions.HeuristicMixedHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                // Tried only after HeuristicMixed failed to match; the order follows the order in
                // which the typecodes were registered.
                try
                {
                    throw org.omg.CosTransactions.HeuristicHazardHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                // Reached only when the user exception matches none of the declared types, so the
                // caller receives a generic system exception instead.
                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }
    }

    /**
     * Follows the same pattern as commit but also declares a Control return typecode;
     * SubtransactionsUnavailable is tried before Inactive when decoding a user exception.
     */
    public org.omg.CosTransactions.Control create_subtransaction() throws org.omg.CosTransactions.SubtransactionsUnavailable, org.omg.CosTransactions.Inactive
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.exceptions().add(org.omg.CosTransactions.SubtransactionsUnavailableHelper.type());
        r.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        r.set_return_type(org.omg.CosTransactions.ControlHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    throw org.omg.CosTransactions.SubtransactionsUnavailableHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }

        // Read only after the exception check has passed, so the Any is expected to carry the
        // Control declared above.
        org.omg.CORBA.Any _result = r.return_value();

        return org.omg.CosTransactions.ControlHelper.extract(_result);
    }

    /**
     * No user exceptions are declared, so any exception stored in the environment is treated
     * directly as a system exception without the UnknownUserException step.
     */
    public org.omg.CosTransactions.Status get_parent_status()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        // The Status typecode must be set before invoke, otherwise the reply's return value could
        // not be decoded as a Status.
        r.set_return_type(org.omg.CosTransactions.StatusHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return org.omg.CosTransactions.StatusHelper.extract(_result);
    }

    /**
     * Same request shape as get_parent_status and differs only in the operation name passed to
     * _request.
     */
    public org.omg.CosTransactions.Status get_status()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(org.omg.CosTransactions.StatusHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return org.omg.CosTransactions.StatusHelper.extract(_result);
    }

    /**
     * Same request shape as get_status, with its own operation name.
     */
    public org.omg.CosTransactions.Status get_top_level_status()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(org.omg.CosTransactions.StatusHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return org.omg.CosTransactions.StatusHelper.extract(_result);
    }

    /**
     * The string return typecode comes from the ORB's primitive typecodes instead of a generated
     * helper.
     */
    public String get_transaction_name()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_string));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_string();
    }

    /**
     * Inactive is the only declared user exception, so just one extract attempt is made before
     * falling back to UNKNOWN.
     */
    public org.omg.CosTransactions.PropagationContext get_txcontext() throws org.omg.CosTransactions.Inactive
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        r.set_return_type(org.omg.CosTransactions.PropagationContextHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }

        org.omg.CORBA.Any _result = r.return_value();

        // The propagation context arrives as an Any and is unmarshalled by its helper.
        return org.omg.CosTransactions.PropagationContextHelper.extract(_result);
    }

    /**
     * The remote value is a CORBA unsigned long carried in a Java int, so results above
     * Integer.MAX_VALUE come back negative; for example 4294967295 is returned as -1.
     */
    public int hash_top_level_tran()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_ulong));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        // extract_ulong reads the 32 bits without widening, which is why the unsigned range wraps
        // as described above.
        return _result.extract_ulong();
    }

    /**
     * Same unsigned long handling as hash_top_level_tran, with its own operation name.
     */
    public int hash_transaction()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_ulong));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_ulong();
    }

    /**
     * The coordinator reference is marshalled by CoordinatorHelper.insert into a fresh in-arg Any
     * created by add_in_arg, and the boolean answer is read from the return value.
     */
    public boolean is_ancestor_transaction(org.omg.CosTransactions.Coordinator coordinator)
    {
        org.omg.CORBA.Request r = _request(decode(""));

        // Arguments must be added before invoke, and in the order the remote operation expects;
        // this call has a single one.
        org.omg.CosTransactions.CoordinatorHelper.insert(r.add_in_arg(),coordinator);
        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_boolean));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_boolean();
    }

    /**
     * Same marshalling as is_ancestor_transaction; only the operation name differs.
     */
    public boolean is_descendant_transaction(org.omg.CosTransactions.Coordinator coordinator)
    {
        org.omg.CORBA.Request r = _request(decode(""));

        org.omg.CosTransactions.CoordinatorHelper.insert(r.add_in_arg(),coordinator);
        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_boolean));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_boolean();
    }

    /**
     * Same marshalling as is_ancestor_transaction; only the operation name differs.
     */
    public boolean is_related_transaction(org.omg.CosTransactions.Coordinator coordinator)
    {
        org.omg.CORBA.Request r = _request(decode(""));

        org.omg.CosTransactions.CoordinatorHelper.insert(r.add_in_arg(),coordinator);
        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_boolean));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_boolean();
    }

    /**
     * Same marshalling as is_ancestor_transaction; only the operation name differs.
     */
    public boolean is_same_transaction(org.omg.CosTransactions.Coordinator coordinator)
    {
        org.omg.CORBA.Request r = _request(decode(""));

        org.omg.CosTransactions.CoordinatorHelper.insert(r.add_in_arg(),coordinator);
        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_boolean));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_boolean();
    }

    /**
     * Takes no arguments and returns a boolean decoded with the ORB's primitive boolean typecode.
     */
    public boolean is_top_level_transaction()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_boolean));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_boolean();
    }

    /**
     * The exception list, the resource argument and the RecoveryCoordinator return typecode are
     * all attached to the request before invoke, because the request cannot be changed once it has
     * been sent.
     */
    public org.omg.CosTransactions.RecoveryCoordinator register_resource(org.omg.CosTransactions.Resource resource) throws org.omg.CosTransactions.Inactive
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        org.omg.CosTransactions.ResourceHelper.insert(r.add_in_arg(),resource);
        r.set_return_type(org.omg.CosTransactions.RecoveryCoordinatorHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }

        org.omg.CORBA.Any _result = r.return_value();

        // Only reached when the call produced no exception, so the returned Any is expected to
        // hold a RecoveryCoordinator.
        return org.omg.CosTransactions.RecoveryCoordinatorHelper.extract(_result);
    }

    /**
     * Has no return value; a user exception is matched against Inactive first and
     * NotSubtransaction second.
     */
    public void register_subtran_aware(org.omg.CosTransactions.SubtransactionAwareResource resource) throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.NotSubtransaction
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        r.exceptions().add(org.omg.CosTransactions.NotSubtransactionHelper.type());
        // The resource is marshalled after the exception typecodes are registered; both steps only
        // need to happen before invoke.
        org.omg.CosTransactions.SubtransactionAwareResourceHelper.insert(r.add_in_arg(),resource);

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                try
                {
                    throw org.omg.CosTransactions.NotSubtransactionHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }
    }

    /**
     * Has no return value; Inactive is tried before SynchronizationUnavailable when decoding a
     * user exception.
     */
    public void register_synchronization(org.omg.CosTransactions.Synchronization synchronization) throws org.omg.CosTransactions.Inactive, org.omg.CosTransactions.SynchronizationUnavailable
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());
        r.exceptions().add(org.omg.CosTransactions.SynchronizationUnavailableHelper.type());
        org.omg.CosTransactions.SynchronizationHelper.insert(r.add_in_arg(),synchronization);

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                try
                {
                    throw org.omg.CosTransactions.SynchronizationUnavailableHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }
    }

    /**
     * Sends no arguments, declares no return type and no user exceptions, so the only possible
     * failure is a system exception.
     */
    public void rollback()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }
    }

    /**
     * Like rollback but declares Inactive, so this call goes through the UnknownUserException
     * matching path.
     */
    public void rollback_only() throws org.omg.CosTransactions.Inactive
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.exceptions().add(org.omg.CosTransactions.InactiveHelper.type());

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            try
            {
                UnknownUserException uuex = (org.omg.CORBA.UnknownUserException)ex;
                try
                {
                    throw org.omg.CosTransactions.InactiveHelper.extract(uuex.except);
                }
                catch (org.omg.CORBA.BAD_OPERATION be2)
                {}

                throw new org.omg.CORBA.UNKNOWN();
            }
            catch (ClassCastException e)
            {
                throw (SystemException)ex;
            }
        }
    }

    /**
     * Returns a string through the same path as get_transaction_name, with its own operation name.
     */
    public String topLevelUid()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_string));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_string();
    }

    /**
     * Returns a string through the same path as topLevelUid, with its own operation name.
     */
    public String uid()
    {
        org.omg.CORBA.Request r = _request(decode(""));

        r.set_return_type(_orb().get_primitive_tc(TCKind.tk_string));

        r.invoke();

        Exception ex;

        if( (ex = r.env().exception()) != null)
        {
            throw (SystemException)ex;
        }

        org.omg.CORBA.Any _result = r.return_value();

        return _result.extract_string();
    }

    // XORs each character with a mask that repeats every five characters
    private static String decode(String s)
    {
        // toCharArray gives a private copy, so the loop below can change characters in place
        // without touching the argument.
        char[] chars = s.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++)
        {
            int mask;
            // The position modulo five chooses the mask; for example index 7 gives 2 and uses 116,
            // and index 6 gives 1 and uses 55.
            switch (i % 5)
            {
                case 0:
                    mask = 58;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 116;
                    break;
                case 3:
                    mask = 109;
                    break;
                default:
                    mask = 105;
                    break;
            }
            // char XOR int produces an int, so the cast is needed to store it back. Applying
            // decode twice restores the input, because XOR with the same mask cancels itself.
            chars[i] = (char)(chars[i] ^ mask);
        }
        // The result has exactly as many characters as the input.
        return new String(chars);
    }
}
