/*
 * Demo program with two roles selected by argument count. The parent first drives local
 * transactions through OTS.current(). It then starts a copy of itself as a child JVM, waits for
 * the child to write its factory reference to a file, and passes that factory the propagation
 * context of a live transaction. The child answers each recreate by importing the context and
 * enlisting a Participant, then blocks until the parent kills it. Because each Participant prints
 * the two-phase calls it receives, both processes report the same outcome.
 */
package com.arjuna.example;

import com.arjuna.JavaCosTransactions.OTS;
import com.arjuna.JavaCosTransactions.OTS_Current;
import com.arjuna.JavaCosTransactions.OTS_ExplicitInterposition;
import com.arjuna.JavaCosTransactions.OTS_Factory;
import com.arjuna.OrbCommon.ORBInterface;

import java.io.File;
import java.nio.file.Files;

import org.omg.CosTransactions.Control;
import org.omg.CosTransactions.PropagationContext;
import org.omg.CosTransactions.TransactionFactory;
import org.omg.CosTransactions.TransactionFactoryHelper;
import org.omg.CosTransactions.Vote;
import org.omg.CosTransactions._ResourceImplBase;

/**
 * The library as an application uses it. In this process: a transaction
 * with two Resources is committed, then one is rolled back. Then a server
 * process imports a transaction of this one and registers a Resource of
 * its own; both sides print the calls their Resources receive when this
 * process commits.
 */

public class Example
    {
    public static void main (String[] args) throws Exception
	{
	// The child is launched with the arguments "server" and a file path, so args[1] is where it
	// must write its reference.
	if (args.length == 2)
	    {
	    serve(new File(args[1]));
	    return;
	    }

	OTS_Current current = OTS.current();

	current.begin();
	register("one");
	register("two");
	System.out.println("commit");
	current.commit(true);

	current.begin();
	register("one");
	register("two");
	System.out.println("rollback");
	current.rollback();

	// The temporary file is deleted right away so that its absence means the child has not
	// published yet.
	File iorFile = File.createTempFile("example", ".ior");
	iorFile.delete();

	// Runs the same Java binary and classpath, so the child can load this class. The child's ORB
	// is bound to loopback, and inheritIO merges the child's prints into this console.
	Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					    "-Dcom.sun.corba.ee.ORBServerHost=127.0.0.1",
					    Example.class.getName(), "server", iorFile.getPath()).inheritIO().start();

	try
	    {
	    // Waits for the file to exist with content. The child writes to a ".tmp" file and renames
	    // it, so a file that is present is never half-written.
	    while (!iorFile.exists() || (iorFile.length() == 0))
		Thread.sleep(100);

	    TransactionFactory remote = TransactionFactoryHelper.narrow(ORBInterface.orb().string_to_object(Files.readString(iorFile.toPath())));

	    current.begin();
	    register("client");
	    // The server registers its own Participant in this same transaction, so the commit below
	    // drives "client" and "server" together.
	    remote.recreate(current.get_control().get_coordinator().get_txcontext());
	    System.out.println("commit across two processes");
	    current.commit(true);
	    }
	finally
	    {
	    // The child never exits on its own because it blocks at the join below, so it must be
	    // killed even if a step above failed.
	    server.destroy();
	    iorFile.delete();
	    }
	}

    /*
     * The server: each transaction it is sent gets a Resource of its own.
     */

    private static void serve (File iorFile) throws Exception
	{
	TransactionFactory factory = new OTS_Factory()
	    {
	    public Control recreate (PropagationContext ctx)
		{
		// Passing true makes the imported transaction current on this thread, which lets register
		// and get_control below act on it.
		OTS_ExplicitInterposition imported = new OTS_ExplicitInterposition(ctx, true);

		try
		    {
		    register("server");

		    return OTS.current().get_control();
		    }
		catch (Exception e)
		    {
		    // Wraps any failure in a CORBA system exception so that it can be returned to the
		    // remote caller.
		    throw new org.omg.CORBA.INVALID_TRANSACTION(e.toString());
		    }
		finally
		    {
		    // Runs on both the success and failure paths, so the server thread never stays
		    // associated with the imported transaction.
		    imported.unregisterTransaction();
		    }
		}
	    };

	File written = new File(iorFile.getPath() + ".tmp");
	Files.writeString(written.toPath(), ORBInterface.orb().object_to_string(factory));
	// Writing first and renaming afterwards is what lets the parent's wait loop treat a non-empty
	// file as complete.
	written.renameTo(iorFile);

	// Joining the current thread never returns, which keeps the process alive for the ORB to serve
	// requests.
	Thread.currentThread().join();
	}

    private static void register (String name) throws Exception
	{
	// There must be a current transaction. Otherwise get_control returns null and this line throws
	// NullPointerException.
	OTS.current().get_control().get_coordinator().register_resource(new Participant(name));
	}

    private static class Participant extends _ResourceImplBase
	{
	Participant (String name)
	    {
	    _name = name;
	    // The servant must be connected before it is registered, so that the ORB can dispatch the
	    // coordinator's calls to it.
	    ORBInterface.orb().connect(this);
	    }

	public Vote prepare ()
	    {
	    System.out.println("  " + _name + ": prepare");
	    // Always votes to commit, so every commit in the demo reaches phase two.
	    return Vote.VoteCommit;
	    }

	public void rollback ()
	    {
	    System.out.println("  " + _name + ": rollback");
	    }

	public void commit ()
	    {
	    System.out.println("  " + _name + ": commit");
	    }

	public void commit_one_phase ()
	    {
	    System.out.println("  " + _name + ": commit_one_phase");
	    }

	public void forget ()
	    {
	    System.out.println("  " + _name + ": forget");
	    }

	private final String _name;
	}
    }
