/*
 * JUnit tests that run the same transaction flows across two JVMs. Before the tests, the class
 * starts itself as a child process whose main publishes OTS.factory() through a file, and then
 * talks to that factory over the ORB. The tests repeat the in-process strict interposition cases
 * and also import a transaction created by the child. Recorder logs confirm that commits and
 * rollbacks cross in both directions.
 */
package com.arjuna.JavaCosTransactions;

import static org.junit.Assert.*;

import com.arjuna.OrbCommon.ORBInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.*;

/**
 * The originator here, the server in a second JVM that serves
 * OTS.factory(), over IIOP on loopback; and the other way round.
 */

public class TwoProcessTest
    {
    /**
     * Shared by every test and killed in stopServer.
     */
    private static Process serverProcess;
    private static TransactionFactory server;

    private final OTS_Current current = OTS.current();
    private final Vector<String> log = new Vector<String>();

    public static void main (String[] args) throws Exception
	{
	File written = new File(args[0] + ".tmp");
	// The reference is written to a ".tmp" file and renamed, so the parent never reads a
	// half-written file.
	Files.writeString(written.toPath(), ORBInterface.orb().object_to_string(OTS.factory()));
	written.renameTo(new File(args[0]));

	// Only output and error are redirected, so standard input is a pipe from the parent. Reading
	// to its end returns once the parent closes it, for example when the parent exits.
	while (System.in.read() != -1)
	    ;

	System.exit(0);
	}

    @BeforeClass
    public static void startServer () throws Exception
	{
	File ior = File.createTempFile("factory", ".ior");
	// The file is deleted so that its appearance signals that the child has published.
	ior.delete();
	serverProcess = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					   "-Dcom.sun.corba.ee.ORBServerHost=127.0.0.1",
					   TwoProcessTest.class.getName(), ior.getPath())
	    .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();

	// Waits up to 600 × 100 ms = 60 s for the child to start and publish.
	for (int i = 0; (i < 600) && !ior.exists(); i++)
	    Thread.sleep(100);

	server = TransactionFactoryHelper.narrow(ORBInterface.orb().string_to_object(Files.readString(ior.toPath())));
	ior.delete();
	}

    @AfterClass
    public static void stopServer ()
	{
	serverProcess.destroy();
	}

    private Control importCurrent () throws Exception
	{
	return server.recreate(current.get_control().get_coordinator().get_txcontext());
	}

    @Test
    public void strictTopLevel () throws Exception
	{
	current.begin();
	Recorder.register(current.get_control(), "a", log);
	Control imported = importCurrent();
	// References returned by remote calls are compared with _is_equivalent, where the in-process
	// test uses assertSame.
	assertTrue(imported._is_equivalent(importCurrent()));
	Recorder.register(imported, "s", log);
	current.commit(true);

	current.begin();
	Recorder.register(current.get_control(), "b", log);
	Recorder.register(importCurrent(), "u", log).vote = Vote.VoteRollback;
	assertThrows(TRANSACTION_ROLLEDBACK.class, () -> current.commit(true));

	// The same order as in the in-process version of this test, with s and u living in the child
	// process.
	assertEquals(List.of("a.prepare", "s.prepare", "a.commit", "s.commit", "b.prepare", "u.prepare", "b.rollback"), log);
	}

    @Test
    public void strictNested () throws Exception
	{
	current.begin();
	current.begin();
	Recorder.register(importCurrent(), "s", log);
	current.commit(true);

	current.begin();
	Recorder.register(importCurrent(), "t", log);
	current.rollback();

	current.commit(true);
	assertEquals(List.of("t.rollback", "s.prepare", "s.commit"), log);
	}

    @Test
    public void explicitInterpositionOfRemoteTransaction () throws Exception
	{
	Control remote = server.create(0);
	// With false, this process makes the child's transaction current. Recorder e is enlisted in
	// it, and unregistering leaves nothing current.
	OTS_ExplicitInterposition interposition = new OTS_ExplicitInterposition(remote.get_coordinator().get_txcontext(), false);
	assertEquals(Status.StatusActive, current.get_status());
	Recorder.register(current.get_control(), "e", log);
	interposition.unregisterTransaction();
	assertNull(current.get_control());

	// Committing through the child's terminator calls back into this process to prepare and commit
	// e.
	remote.get_terminator().commit(true);
	assertEquals(List.of("e.prepare", "e.commit"), log);
	}
    }
