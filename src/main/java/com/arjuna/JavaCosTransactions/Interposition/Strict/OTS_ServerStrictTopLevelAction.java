/*
 * Defines a strict top-level server action with one extra constructor, which wraps a local control
 * without registering with any coordinator; strict interposition uses it for the local parent of a
 * nested import.
 */
package com.arjuna.JavaCosTransactions.Interposition.Strict;

import com.arjuna.JavaCosTransactions.Interposition.Arjuna.OTS_ServerTopLevelAction;
import com.arjuna.JavaCosTransactions.OTS_ServerControl;

public class OTS_ServerStrictTopLevelAction extends OTS_ServerTopLevelAction
{

public OTS_ServerStrictTopLevelAction (org.omg.CosTransactions.Coordinator coordinator,
				       org.omg.CosTransactions.Terminator terminator,
				       OTS_ServerControl control)
{
    super(coordinator, terminator, control);
}

/**
 * The protected superclass constructor leaves the action unconnected and unregistered with a new
 * uid, and the control is attached afterwards.
 */
public OTS_ServerStrictTopLevelAction (OTS_ServerControl control)
{
    super();

    _theControl = control;
}

}
