/*
 * Picks the creator for an imported PropagationContext by its format id: only Arjuna.XID is known,
 * and it goes to the strict interposition creator; any other id yields null.
 */
package com.arjuna.JavaCosTransactions;

import com.arjuna.JavaCosTransactions.ArjunaOTS.Arjuna;
import com.arjuna.JavaCosTransactions.Interposition.Strict.OTS_StrictInterpositionCreator;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;

/**
 * Hands an imported context to the creator for its format id.
 */

class OTS_FactoryCreators
    {
    public Control recreate (PropagationContext ctx, int formatID)
	{
	if (formatID == Arjuna.XID())
	    return _strictCreator.recreate(ctx);
	else
	    return null;
	}

    private final OTS_FactoryCreator _strictCreator = new OTS_StrictInterpositionCreator();
    }
