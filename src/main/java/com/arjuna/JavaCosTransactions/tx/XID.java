/*
 * Plain holder for a transaction branch id; data is sized to hold both parts at their longest, 64
 * bytes each.
 */
package com.arjuna.JavaCosTransactions.tx;

/**
 * A transaction branch id: a format id, then in data a global transaction
 * id of gtrid_length bytes and a branch qualifier of bqual_length bytes,
 * each at most 64.
 */

public class XID
    {
    public int formatID;
    public int gtrid_length;
    public int bqual_length;
    public byte[] data = new byte[128];
    }
