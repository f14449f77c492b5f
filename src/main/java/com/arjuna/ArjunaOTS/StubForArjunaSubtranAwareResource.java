/*
 * Forwards the two-phase commit and subtransaction resource operations to a remote
 * ArjunaSubtranAwareResource through dynamic CORBA requests. Every method follows one sequence:
 * build a Request for the decoded operation name, register any user-exception TypeCodes and the
 * return TypeCode, and add in-arguments. It then invokes the request and inspects the Environment.
 * Declared user exceptions are recovered from UnknownUserException by trying each helper's extract
 * in turn, an unmatched one becomes UNKNOWN, and any other exception is rethrown as a
 * SystemException. Methods that declare no user exceptions skip the matching step entirely.
 */
package com.arjuna.ArjunaOTS;

import org.omg.CORBA.SystemException;

/**
 * Client-side stub for the ArjunaSubtranAwareResource interface.
 */

public class StubForArjunaSubtranAwareResource
    extends org.omg.CORBA.portable.ObjectImpl
    implements com.arjuna.ArjunaOTS.ArjunaSubtranAwareResource
{ 
   /**
    * Three repository identifiers, each restored by decodeString when the class initialises;
    * _ids() hands out this array.
    */
   static final String[] _ids_list =
   {
      decodeString(""), 
      decodeString(""), 
      decodeString("")
   };

   public String[] _ids()
   {
      return _ids_list;
   }

   public void commit()
      throws org.omg.CosTransactions.NotPrepared, org.omg.CosTransactions.HeuristicRollback, org.omg.CosTransactions.HeuristicMixed, org.omg.CosTransactions.HeuristicHazard
   {
      // All four CosTransactions exceptions that commit can raise are registered before invoke, so
      // the ORB can decode a reply carrying one of them.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.NotPreparedHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.HeuristicRollbackHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.HeuristicMixedHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.HeuristicHazardHelper.type());

      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
          if (_ex instanceof org.omg.CORBA.UnknownUserException)
              {
                  org.omg.CORBA.UnknownUserException _userEx =
                      (org.omg.CORBA.UnknownUserException)_ex;
                  // NotPrepared is tried first, then the three heuristic outcomes; because each
                  // extract checks the Any's type, at most one of these throws is reached.
                  try
                  {
                      throw org.omg.CosTransactions.NotPreparedHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.HeuristicRollbackHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.HeuristicMixedHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.HeuristicHazardHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  // None of the four types matched, so the reply carried a user exception this
                  // stub does not declare.
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }

  }

   public void commit_one_phase()
      throws org.omg.CosTransactions.HeuristicHazard
   {
      // Only HeuristicHazard is declared for the one-phase commit, so only its helper is tried
      // below.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.HeuristicHazardHelper.type());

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
                      throw org.omg.CosTransactions.HeuristicHazardHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }

  }

   public void commit_subtransaction(org.omg.CosTransactions.Coordinator parent)
   {
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      // add_in_arg() appends a new in-mode Any to the argument list, and the helper marshals the
      // parent Coordinator reference into it; arguments must be added before invoke.
      org.omg.CosTransactions.CoordinatorHelper.insert (_request.add_in_arg (), parent);

      _request.invoke();
      Exception _ex = _request.env().exception();
      // With no user exceptions registered, any reported exception is treated as a system
      // exception.
      if (_ex != null)
      {
              throw (SystemException)_ex;
      }

  }

   public void forget()
   {
      // forget takes no arguments, declares no exceptions and returns nothing, so the request is
      // invoked as soon as it is created.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
          throw (SystemException)_ex;
      }
    }

   public org.omg.CosTransactions.Vote prepare()
      throws org.omg.CosTransactions.HeuristicMixed, org.omg.CosTransactions.HeuristicHazard
   {
      // prepare needs both heuristic exception types and the Vote return TypeCode set up before
      // the call.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.HeuristicMixedHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.HeuristicHazardHelper.type());
        _request.set_return_type (org.omg.CosTransactions.VoteHelper.type ());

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
                      throw org.omg.CosTransactions.HeuristicMixedHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.HeuristicHazardHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }
      // The Vote is read from the reply only after confirming that no exception was reported.
      return org.omg.CosTransactions.VoteHelper.extract (_request.return_value ());
    }

   public org.omg.CosTransactions.Vote prepare_subtransaction()
   {
      // Unlike prepare, no user exceptions are declared here, so a failure can only surface as a
      // SystemException.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
        _request.set_return_type (org.omg.CosTransactions.VoteHelper.type ());

      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
              throw (SystemException)_ex;
      }
      return org.omg.CosTransactions.VoteHelper.extract (_request.return_value ());

  }

   public void rollback()
      throws org.omg.CosTransactions.HeuristicCommit, org.omg.CosTransactions.HeuristicMixed, org.omg.CosTransactions.HeuristicHazard
    {
      // rollback can report HeuristicCommit, where commit instead lists NotPrepared and
      // HeuristicRollback.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.exceptions().add(org.omg.CosTransactions.HeuristicCommitHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.HeuristicMixedHelper.type());
      _request.exceptions().add(org.omg.CosTransactions.HeuristicHazardHelper.type());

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
                      throw org.omg.CosTransactions.HeuristicCommitHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.HeuristicMixedHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  try
                  {
                      throw org.omg.CosTransactions.HeuristicHazardHelper.extract(_userEx.except);
                  }
                  catch (org.omg.CORBA.BAD_OPERATION _ex0){}
                  throw new org.omg.CORBA.UNKNOWN();
              } 
          throw (SystemException)_ex;
      }

  }

   public void rollback_subtransaction()
   {
      // Same shape as forget: no arguments, no exceptions registered and no result.
      org.omg.CORBA.Request _request = this._request(decodeString(""));
      _request.invoke();
      Exception _ex = _request.env().exception();
      if (_ex != null)
      {
              throw (SystemException)_ex;
      }

  }

   //  Method to undo the XOR obfuscation of the string constants.
   private static String decodeString(String in)
   {
       // Copies the characters and XORs each one with the entry picked by index % 5 from this
       // class's own five values; these differ from the values in StubForActionControl.
       char [] s = in.toCharArray();
       int len = s.length;
       int count;
       int index=0;
       while(true)
       {
           // the key repeats every five characters
           switch(index % 5){
               case 0:
                   count = 2;
                   break;
               case 1:
                   count = 10;
                   break;
               case 2:
                   count = 93;
                   break;
               case 3:
                   count = 100;
                   break;
               default:
                   count = 68;
                   break;
           }
           // For example, index 8 gives 8 % 5 = 3, so the character there is XORed with 100, and
           // applying the same XOR twice returns the original character.
           s[index] ^= count;
           index++;
           // Exits once index reaches the array length, after the last character has been changed.
           if(len==index){
               break;
           }
       }
       return new String(s);
   }

}
