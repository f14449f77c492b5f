/*
 * Defines a strict nested server action that completes at most once. After the first successful
 * commit_subtransaction or rollback_subtransaction, a shared flag makes both methods do nothing.
 * registerSubTran registers the action as a resource with a given coordinator and reports success
 * as a boolean.
 */
package com.arjuna.JavaCosTransactions.Interposition.Strict;

import com.arjuna.JavaCosTransactions.Interposition.Arjuna.OTS_ServerNestedAction;
import com.arjuna.JavaCosTransactions.OTS_ServerControl;

public class OTS_ServerStrictNestedAction extends OTS_ServerNestedAction
{

public void commit_subtransaction (org.omg.CosTransactions.Coordinator coord) throws org.omg.CORBA.SystemException
{
    // The flag is set only after the superclass call returns, so if that call throws, a later
    // completion is still attempted.
    if (!_finished)
    {
	super.commit_subtransaction(coord);

	_finished = true;
    }
}

public void rollback_subtransaction () throws org.omg.CORBA.SystemException
{
    if (!_finished)
    {
	super.rollback_subtransaction();

	_finished = true;
    }
}

public OTS_ServerStrictNestedAction (org.omg.CosTransactions.Coordinator coordinator,
				     org.omg.CosTransactions.Terminator terminator,
				     OTS_ServerControl control)
{
    super(coordinator, terminator, control);
}

/**
 * Any exception from registration, not only Inactive, yields false; a null coordinator also ends
 * up in the general catch.
 */
protected boolean registerSubTran (org.omg.CosTransactions.Coordinator coordinator)
{
    boolean result = false;

    try
    {
	coordinator.register_resource(this);

	result = true;
    }
    catch (org.omg.CosTransactions.Inactive e)
    {
	System.err.println(decode(""));
    }
    catch (java.lang.Exception e1)
    {
	System.err.println(decode(""));
    }

    return result;
}

/*
 * Messages are stored in encoded form; each character is XORed with a
 * repeating five-value key.
 */

private static String decode (String s)
{
    // Each character uses the key entry at its index modulo five; for example, index 6 uses the
    // second entry.
    char[] chars = s.toCharArray();
    int[] key = { 38, 67, 49, 45, 121 };

    for (int i = 0; i < chars.length; i++)
	chars[i] = (char) (key[i % key.length] ^ chars[i]);

    return new String(chars);
}

/**
 * Both completion methods share this flag, so a commit followed by a rollback performs only the
 * commit.
 */
protected boolean _finished = false;

}
