// Stand-in for JODConverter 3.0's ExternalProcessOfficeManager, which no package registry serves:
// it attaches to an office already running on 127.0.0.1:8100 and leaves that office running.
package net.sf.jodconverter.office;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

public class ExternalProcessOfficeManager implements OfficeManager
{
	private Socket connection;

	public void start()
	{
		try { connection = new Socket("127.0.0.1", 8100); }
		catch (IOException e) { throw new UncheckedIOException("no office accepts on 127.0.0.1:8100", e); }
	}

	public void stop()
	{
		try { if (connection != null) connection.close(); }
		catch (IOException ignored) { }
	}
}
