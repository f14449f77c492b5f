/*
 * Contract for objects that rebuild a local Control from a received PropagationContext.
 */
package com.arjuna.JavaCosTransactions;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;

public interface OTS_FactoryCreator
    {
    public Control recreate(PropagationContext ctx);
    }
