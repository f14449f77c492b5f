/*
 * Wraps the top-level server action of an imported hierarchy, so that OTS_Interposition can find
 * it by that action's Uid and drop it once it has ended.
 */
package com.arjuna.JavaCosTransactions.Interposition.Arjuna;

/**
 * One imported transaction hierarchy, known by its top-level action.
 */

public class InterposedHierarchy
{

public InterposedHierarchy (OTS_ServerTopLevelAction action)
{
    _action = action;
}

public final OTS_ServerTopLevelAction action ()
{
    return _action;
}

private final OTS_ServerTopLevelAction _action;

}
