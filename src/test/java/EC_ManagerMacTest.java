/*
 * Pretends to run on macOS, then checks three things. Getting the EC_Manager instance keeps trying
 * until a listener opens on port 8100 three seconds later, and it logs both the failed attempt and
 * the start. resetOOo then answers 0 while port 8101 is free and -1 while it is bound.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.Test;

public class EC_ManagerMacTest
{
	@Test
	public void attachesOnceTheOfficeListensAndResetsIt() throws Exception
	{
		new ServerSocket(0).close();	// the JDK's networking fails to load once os.name has changed
		System.setProperty("os.name", "Mac OS X");

		ServerSocket[]	office	= new ServerSocket[1];
		Thread			later	= new Thread(() -> { try { Thread.sleep(3000); office[0] = new ServerSocket(8100); } catch (Exception e) { } });
		later.start();

		PrintStream				out	= System.out;
		ByteArrayOutputStream	log	= new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try { EC_Manager.getInstance(); }
		finally { System.setOut(out); later.join(); }
		assertTrue(log.toString(), log.toString().contains("Unable to connect"));
		assertTrue(log.toString(), log.toString().contains("ExternalProcessOfficeManager started..."));

		try (ServerSocket listening = office[0])
		{
			assertEquals(0, EC_Manager.resetOOo());
			try (ServerSocket taken = new ServerSocket(8101)) { assertEquals(-1, EC_Manager.resetOOo()); }
		}
	}
}
