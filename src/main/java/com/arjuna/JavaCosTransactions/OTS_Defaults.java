/*
 * Two boolean constants, both false, shared as package-wide defaults.
 */
package com.arjuna.JavaCosTransactions;

public class OTS_Defaults
    {
    public static final boolean needTransactionContext = false;
    public static final boolean alwaysPropagateContext = false;
    }
