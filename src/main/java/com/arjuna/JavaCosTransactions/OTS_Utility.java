package com.arjuna.JavaCosTransactions;

import com.arjuna.ArjunaOTS.UidCoordinator;
import com.arjuna.ArjunaOTS.UidCoordinatorHelper;
import com.arjuna.JavaArjunaLite.Atomic.BasicAction;
import com.arjuna.JavaCosTransactions.ArjunaOTS.Arjuna;
import com.arjuna.JavaCosTransactions.tx.XID;
import com.arjuna.JavaGandiva.Common.Uid;

import java.io.PrintStream;

import org.omg.CORBA.CompletionStatus;
import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.Coordinator;

/**
 * This is just a bunch of useful methods. They mostly involve converting
 * between the various identifiers required by OTS, and returning local entries
 * for Arjuna from the various internal tables (which can also be obtained in
 * other ways).
 */

public class OTS_Utility
{

	/**
	 * Return a Uid corresponding to the UidCoordinator.  Thread safe.
	 * 
	 * @param toConvert The coordinator to convert.
	 * 
	 * @return The Uid of the coordinator.
	 */

public static Uid getUid (UidCoordinator toConvert)
    {
	if (toConvert == null)
	    return Uid.nullUid();
	else
	{
	    String localString = null;
	    Uid result = null;

	    /*
	     * On OutOfMemory conditions, collect garbage and give up.
	     */
	    
	    final int tries = 1;
	    
	    for (int i = 0; i < tries; i++)
	    {
		try
		{
		    localString = toConvert.uid();
		    result = new Uid(localString);
		    localString = null;
		    
		    return result;
		}
		catch (OutOfMemoryError e)
		{
		    System.gc();
		}
	    }
	    
	    throw new org.omg.CORBA.NO_MEMORY(0,
					      CompletionStatus.COMPLETED_NO);
	}
    }
    
    /**
     * Convert a Control to a UidCoordinator.  If the Control is null,
     * or the UidCoordinator cannot be extracted then return null.
     * Thread safe.
     *
     * @param toConvert The Control to convert.
     *
     * @return The UidCoordinator present in the Control.
     */
    
public static UidCoordinator getUidCoordinator (Control toConvert)
    {
	if (toConvert == null)
	    return null;
	else
	{
	    Coordinator coordinator = null;
	    UidCoordinator result = null;
	    
	    try
	    {
		coordinator = toConvert.get_coordinator();
		
		if (coordinator == null)
		    throw new org.omg.CORBA.BAD_PARAM();

		result = getUidCoordinator(coordinator);
		coordinator = null;
	    }
	    catch (Exception e)
	    {
		result = null;
	    }

	    return result;
	}
    }

    /**
     * Convert a Coordinator to a UidCoordinator.  If the Coordinator is null,
     * or the UidCoordinator cannot be extracted then return null.
     * Thread safe.
     *
     * @param toConvert The Coordinator to convert.
     *
     * @return The UidCoordinator present in the Coordinator.
     */
    
    public static UidCoordinator getUidCoordinator (Coordinator toConvert)
    {
	if (toConvert == null)
	    return null;
	else
	{
	    UidCoordinator result = null;

	    try
	    {
		result = UidCoordinatorHelper.narrow(toConvert);

		if (result == null)
		    throw new org.omg.CORBA.BAD_PARAM();
	    }
	    catch (Exception e)
	    {
		result = null;
	    }

	    return result;
	}
    }

   /**  
    * Return a suitable Xid that represents the provided
    * OTS_Control. Thread safe.
    *
    * @param toConvert the OTS_Control to convert.
    * @param hasParent an indicator as to whether the xid should include a 
    *                  branch qualifier.
    *
    * @return the resulting Xid.
    *
    * @throws IllegalStateException if the Control is not an
    * OTS_Control or its identifiers cannot be converted.
    */
   
public static XID getXid (org.omg.CosTransactions.Control toConvert, boolean hasParent) throws IllegalStateException
    {
	if (toConvert == null)
	    throw new IllegalStateException();
	else
	{
	    if (!(toConvert instanceof OTS_Control))
		throw new IllegalStateException();
	}
	
	String localString = null;
	
	try
	{
   	    localString = getUid(getUidCoordinator(toConvert)).stringForm();
   
	    final int tidLength = localString.length();

   	    if (tidLength > 64)
   	    {
   		throw new IllegalStateException();
   	    }

   	    XID xidResult = new XID();
   	    byte[] theResult = localString.getBytes();
	    
	    xidResult.formatID = Arjuna.XID();
	    xidResult.gtrid_length = tidLength;
	
	    for (int i = 0; i < xidResult.gtrid_length; i++)
		xidResult.data[i] = theResult[i];
	
	    if (hasParent)
	    {
		Uid branchUid = new Uid();
		
		localString = branchUid.stringForm();
		theResult = localString.getBytes();
		
		final int branchLength = localString.length();
		
		if (branchLength > 64)
		{
		    throw new IllegalStateException();
		}
		
		xidResult.bqual_length = branchLength;
		
		for (int i = 0; i < xidResult.bqual_length; i++)
		    xidResult.data[xidResult.gtrid_length + i] = theResult[i];
		
		branchUid = null;	

		theResult = null;
	    }
	    else
	        xidResult.bqual_length = 0;

	    localString = null;

	    return xidResult;
	}
	catch (Exception e)
	{
	    localString = null;
	    throw new IllegalStateException();
	}
    }
    
   /**
    * Return a pointer to the local representation of this action.
    * Thread safe.
    * 
    * @param control the Control to convert.
    *
    * @return The corresponding BasicAction, or null if none.
    */

public static BasicAction localAction (org.omg.CosTransactions.Control control)
    {
	if (control == null)
	    return null;
	else
	{
	    try
	    {
		UidCoordinator uidCoord = getUidCoordinator(control);
		
		if (uidCoord == null)
		    throw new org.omg.CORBA.BAD_PARAM();
		
		Uid id = getUid(uidCoord);
		uidCoord = null;

		if (BasicAction.allActions != null)
		    return (BasicAction)BasicAction.allActions.lookFor(id);
		else
		    return null;
	    }
	    catch (Exception e)
	    {
		return null;
	    }
	}
    }
    
   /**
    * Return a pointer to the local representation of this control.
    * Thread safe.
    * 
    * @param toConvert the Control to convert.
    *
    * @return The corresponding OTS_Control, or null if none.
    */

    public static OTS_Control localControl (org.omg.CosTransactions.Control toConvert)
    {
	if (toConvert == null)
	    return null;
	else
	{
	    try
	    {
		UidCoordinator uidCoord = getUidCoordinator(toConvert);
		
		if (uidCoord != null)
		{
		    Uid id = getUid(uidCoord);
		
		    uidCoord = null;
		    OTS_Control result = null;
		
		    if (OTS_Control.allControls != null)
			result = (OTS_Control) OTS_Control.allControls.lookFor(id);
		
		    id = null;
		
		    return result;
		}
		else
		    throw new org.omg.CORBA.BAD_PARAM();
	    }
	    catch (Exception e)
	    {
		return null;
	    }
	}
    }

    /**
     * Convert an OTS otid_t to an existing Arjuna Uid.
     * 
     * @param toConvert The otid_t to convert.
     * 
     * @return The Uid equivalent of toConvert.
     */

public static Uid otidToUid (org.omg.CosTransactions.otid_t toConvert)
    {
	if (toConvert.bequal_length > 0)
	{
	    byte[] toSet = new byte[toConvert.bequal_length-1];
	
	    for (int i = 0; i < toConvert.bequal_length - 1; i++)
		toSet[i] = toConvert.tid[i];
	    
	    Uid theID = new Uid(new String(toSet));
	    toSet = null;
    
	    return theID;
	}
	else
	{
	    return Uid.nullUid();
	}
    }

    /**
     * Print out the hierarchy contained in the provided PropagationContext.
     * This is thread safe.
     * 
     * @param toPrint The PropagationContext to print.
     * @param theStream The stream on which the Uid's should be printed.
     */

public static void printHierarchy (org.omg.CosTransactions.PropagationContext toPrint, PrintStream theStream)
    {
	int length = ((toPrint.parents != null) ? toPrint.parents.length : 0);
	
	theStream.print(scramble(""));
	
	for (int i = length - 1; i >= 0; i--)
	{
	    if (toPrint.parents[i] != null)
		theStream.print("\n" + otidToUid(toPrint.parents[i].otid));
	}
	
	theStream.print("\n" + otidToUid(toPrint.currentTransaction.otid));
    }

    /**
     * Get an otid_t equivalent to the specified Uid.  Thread safe.
     * 
     * @param toConvert The Uid to convert.
     * 
     * @return The equivalent otid_t.
     */

public static org.omg.CosTransactions.otid_t uidToOtid (String toConvert)
    {
	if (toConvert == null)
	    return null;
	else
	{
	    org.omg.CosTransactions.otid_t theID = new org.omg.CosTransactions.otid_t();
	    byte[] theArray = toConvert.getBytes();
	    
	    theID.tid = new byte[theArray.length+1];
	    theID.bequal_length = theArray.length+1;
    
	    for (int i = 0; i < theArray.length; i++)
		theID.tid[i] = theArray[i];

	    theID.tid[theArray.length] = (byte)0;
	    theArray = null;
	    
	    return theID;
	}
    }
    
    /**
     * XORs each character of the input with a repeating five-character key.
     * 
     * @param toScramble The String to scramble.
     */

    private static String scramble (String toScramble)
    {
	char[] input = toScramble.toCharArray();
	final int length = input.length;
	char result = ' ';
	
	for (int i = 0; i < length; i++)
	{
	    switch ((i % 5))
	    {
		case 0 :
		    result = 'Y';
		    break;
		case 1 :
		    result = 'T';
		    break;
		case 2 :
		    result = '+';
		    break;
		case 3:
		    result = 'n';
		    break;
		case 4:
		    result = ';';
		    break;
	    }

	    input[i] = (char)((int)result ^ (int)input[i]);
	}
	
	return new String(input);
    }

}
