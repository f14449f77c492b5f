/*
 * Makes remote calls on an ActionControl object through the CORBA dynamic invocation interface.
 * Each method builds a Request for its operation and registers the TypeCodes of the user
 * exceptions it may raise, plus the return TypeCode where a result comes back. It then invokes the
 * request synchronously and inspects the Environment. A reported user exception arrives wrapped in
 * UnknownUserException and is matched against each declared exception helper in turn, and anything
 * else is rethrown as a CORBA system exception. Operation names and identifiers pass through
 * decodeString before use.
 */
package com.arjuna.ArjunaOTS;

import org.omg.CORBA.SystemException;

/**
 * Client-side stub for the ActionControl interface.
 */

public class StubForActionControl
    extends org.omg.CORBA.portable.ObjectImpl
    implements com.arjuna.ArjunaOTS.ActionControl
{ 
   /**
    * Repository identifiers reported by _ids(), built once in the static initializer from
    * decodeString results.
    */
   static final String[] _ids_list =
   {
      decodeString(""), 
      decodeString("")
   };

   public String[] _ids()
   {
      return _ids_list;
   }

   public void destroy()
      throws com.arjuna.ArjunaOTS.ActiveTransaction, com.arjuna.ArjunaOTS.ActiveThreads, com.arjuna.ArjunaOTS.BadControl, com.arjuna.ArjunaOTS.Destroyed
   {
      // The operation name is decoded on each call, and exceptions() is filled before invoke() so
      // the ORB can decode a user-exception reply into the Any carried by UnknownUserException.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(com.arjuna.ArjunaOTS.ActiveTransactionHelper.type());
      _request.exceptions().add(com.arjuna.ArjunaOTS.ActiveThreadsHelper.type());
      _request.exceptions().add(com.arjuna.ArjunaOTS.BadControlHelper.type());
      _request.exceptions().add(com.arjuna.ArjunaOTS.DestroyedHelper.type());

      // invoke() blocks until the reply arrives; errors are not thrown here but left in the
      // request's Environment, which the next line reads.
      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
          // User exceptions come back wrapped in UnknownUserException, with the actual exception
          // held in its except Any.
          if (_ex instanceof org.omg.CORBA.UnknownUserException)
              {
                  org.omg.CORBA.UnknownUserException _userEx =
                      (org.omg.CORBA.UnknownUserException)_ex;
                  // Each generated extract throws BAD_OPERATION when the Any holds a different
                  // type, so the empty catch moves on to the next candidate; a match is thrown
                  // straight out of the method.
                  try
                  {
                      throw com.arjuna.ArjunaOTS.ActiveTransactionHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw com.arjuna.ArjunaOTS.ActiveThreadsHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw com.arjuna.ArjunaOTS.BadControlHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw com.arjuna.ArjunaOTS.DestroyedHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  // Reached only when the Any matches none of the four registered exception types.
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          // Any exception that is not a wrapped user exception is rethrown as a CORBA system
          // exception.
          throw (SystemException)_ex;
      }

   }

   public org.omg.CosTransactions.Coordinator get_coordinator()
      throws org.omg.CosTransactions.Unavailable
   {
      // The Coordinator return TypeCode must be set before invoke so that return_value() is
      // decoded as an object reference.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.UnavailableHelper.type());
        _request.set_return_type (org.omg.CosTransactions.CoordinatorHelper.type ());

      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
          if (_ex instanceof org.omg.CORBA.UnknownUserException)
              {
                  org.omg.CORBA.UnknownUserException _userEx =
                      (org.omg.CORBA.UnknownUserException)_ex;
                  try
                  {
                      throw org.omg.CosTransactions.UnavailableHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }
      // Reached only when no exception was reported; extract reads the Coordinator reference out
      // of the returned Any.
      return org.omg.CosTransactions.CoordinatorHelper.extract (_request.return_value ());

  }
   public org.omg.CosTransactions.Terminator get_terminator()
      throws org.omg.CosTransactions.Unavailable
   {
      // Same sequence as get_coordinator, but the result is a Terminator reference instead.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.UnavailableHelper.type());
        _request.set_return_type (org.omg.CosTransactions.TerminatorHelper.type ());

      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
          if (_ex instanceof org.omg.CORBA.UnknownUserException)
              {
                  org.omg.CORBA.UnknownUserException _userEx =
                      (org.omg.CORBA.UnknownUserException)_ex;
                  try
                  {
                      throw org.omg.CosTransactions.UnavailableHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }
      return org.omg.CosTransactions.TerminatorHelper.extract (_request.return_value ());

  }
   public org.omg.CosTransactions.Control getParentControl()
      throws org.omg.CosTransactions.Unavailable, org.omg.CosTransactions.NotSubtransaction
   {
      // Two user exceptions are possible here, Unavailable and NotSubtransaction, and each is
      // tried in turn below.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.UnavailableHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.NotSubtransactionHelper.type());
        _request.set_return_type (org.omg.CosTransactions.ControlHelper.type ());

      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
          if (_ex instanceof org.omg.CORBA.UnknownUserException)
              {
                  org.omg.CORBA.UnknownUserException _userEx =
                      (org.omg.CORBA.UnknownUserException)_ex;
                  try
                  {
                      throw org.omg.CosTransactions.UnavailableHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.NotSubtransactionHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }
      return org.omg.CosTransactions.ControlHelper.extract (_request.return_value ());
  }

   //  Method to undo the XOR obfuscation of the string constants.
   private static String decodeString(String in)
   {
       // Works on a copy from toCharArray, so the argument string is left untouched, and XORs each
       // position with the value chosen for index % 5.
       char [] s = in.toCharArray();
       int len = s.length;
       int count;
       int index=0;
       while(true)
       {
           // the key repeats every five characters
           switch(index % 5){
               case 0:
                   count = 93;
                   break;
               case 1:
                   count = 67;
                   break;
               case 2:
                   count = 19;
                   break;
               case 3:
                   count = 52;
                   break;
               default:
                   count = 8;
                   break;
           }
           // For example, index 7 gives 7 % 5 = 2, so that character is XORed with 19, and
           // applying the same XOR again restores it.
           s[index] ^= count;
           index++;
           // The length test runs only after a character has been changed and the index advanced,
           // so the loop ends once index equals the array length.
           if(len==index){
               break;
           }
       }
       return new String(s);
   }

}
