/*
 * Rebuilds a local control from a propagation context by delegating to the strict interposition
 * singleton, so every recreated transaction shares one hierarchy list.
 */
package com.arjuna.JavaCosTransactions.Interposition.Strict;

import com.arjuna.JavaCosTransactions.OTS_FactoryCreator;

public class OTS_StrictInterpositionCreator implements OTS_FactoryCreator
{

public org.omg.CosTransactions.Control recreate (org.omg.CosTransactions.PropagationContext createFrom)
{
    return OTS_StrictInterposition.create(createFrom);
}

}
