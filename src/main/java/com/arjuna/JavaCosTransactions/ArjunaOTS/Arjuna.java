/*
 * Supplies the format id that OTS_Transaction stamps on each TransIdentity and that
 * OTS_FactoryCreators matches on import.
 */
package com.arjuna.JavaCosTransactions.ArjunaOTS;

public class Arjuna
    {
    /**
     * The format identifier of the transaction ids this library makes.
     */

    public static int XID ()
	{
	return 131077;
	}
    }
