/*
 * Creates one ORB from the system properties on first request and hands every later caller that
 * same instance.
 */
package com.arjuna.OrbCommon;

import org.omg.CORBA.ORB;

/**
 * The process's one ORB, made on first use from the system properties.
 */

public class ORBInterface
    {
    public static synchronized ORB orb ()
	{
	if (_orb == null)
	    _orb = ORB.init(new String[0], System.getProperties());

	return _orb;
	}

    private static ORB _orb = null;
    }
