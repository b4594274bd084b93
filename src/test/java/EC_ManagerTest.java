/*
 * Checks EC_Manager both in this JVM and in a child JVM. In this JVM it checks the shared instance
 * and its office, which accepts on the port printed to stdout. In the child JVM it checks that
 * exit leaves no office process or profile folder behind. It also checks execute's joined output
 * and that getPort gives a free port.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EC_ManagerTest
{
	// The port of the accept string that EC_Manager printed
	private static int printedPort(String log)
	{
		Matcher	matcher	= Pattern.compile("port=(\\d+)").matcher(log);
		assertTrue(log, matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	@Test
	public void sharesOneManagerWhoseOfficeAccepts() throws Exception
	{
		PrintStream				out	= System.out;
		ByteArrayOutputStream	log	= new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try { assertSame(EC_Manager.getInstance(), EC_Manager.getInstance()); }
		finally { System.setOut(out); }

		// Connecting proves the office accepts on the printed port; a refused connection throws
		// and fails the test.
		new Socket("127.0.0.1", printedPort(log.toString())).close();
		assertNotNull(EC_Manager.getOfficeManager());
		assertEquals(0, EC_Manager.resetOOo());
		try { EC_Manager.getInstance().clone(); fail("cloned"); }
		catch (CloneNotSupportedException expected) { }
	}

	@Test
	public void exitStopsTheOfficeAndDeletesItsFolder() throws Exception
	{
		// Runs Example in its own JVM, so the test can see what remains after that JVM exits.
		Process	example	= new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath()
												,"-cp", System.getProperty("java.class.path"), "example/Example.java")
							.redirectErrorStream(true).start();
		String	log		= new String(example.getInputStream().readAllBytes());
		assertEquals(log, 0, example.waitFor());
		assertTrue(log, log.contains("OfficeManager started..."));

		String	port	= "port=" + printedPort(log);
		assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains(port)));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), ".jodconverter_socket_host-127.0.0.1_" + port.replace('=', '-')).exists());
	}

	@Test
	public void executeJoinsOutputLinesAndGivesEmptyWhenItCannotRun()
	{
		// The two output lines come back joined with no separator, and a command that cannot start
		// gives an empty string.
		assertEquals("ab", EC_Manager.execute(new String[] { "/bin/bash", "-c", "printf 'a\\nb\\n'" }));
		assertEquals("", EC_Manager.execute(new String[] { "/no/such/command" }));
	}

	@Test
	public void getPortGivesAFreePort() throws Exception
	{
		new ServerSocket(EC_Manager.getPort()).close();
	}
}
