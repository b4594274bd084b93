// Stand-in for JODConverter 3.0's ManagedProcessOfficeManager, which no package registry serves:
// it runs the office headless with the accept string, its profile in a folder of the temp folder,
// and waits until the office accepts connections.
package net.sf.jodconverter.office;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ManagedProcessOfficeManager implements OfficeManager
{
	private final File		officeHome;
	private final File		templateProfileDir;
	private final String	acceptString;
	private Process			process;

	public ManagedProcessOfficeManager(File officeHome, File templateProfileDir, String acceptString)
	{
		this.officeHome			= officeHome;
		this.templateProfileDir	= templateProfileDir;
		this.acceptString		= acceptString;
	}

	public void start()
	{
		// "socket,host=H,port=N" gives the host and port to wait for
		String	host	= acceptString.replaceAll(".*host=([^,]*).*", "$1");
		int		port	= Integer.parseInt(acceptString.replaceAll(".*port=(\\d+).*", "$1"));
		File	profile	= new File(System.getProperty("java.io.tmpdir"), ".jodconverter_" + acceptString.replace(',', '_').replace('=', '-'));

		try
		{
			if (templateProfileDir.exists()) FileUtils.copyDirectory(templateProfileDir, profile);
			process = new ProcessBuilder(new File(officeHome, "soffice").getPath(), "-accept=" + acceptString + ";urp;",
										"-env:UserInstallation=" + profile.toURI(), "--headless", "--nologo", "--norestore", "--nodefault")
						.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		}
		catch (IOException e) { throw new IllegalStateException("the office could not be run: " + e.getMessage(), e); }

		for (int tries = 0; tries < 120; tries++)
		{
			try (Socket socket = new Socket(host, port)) { return; }
			catch (IOException notYet) { }
			try { if (process.waitFor(500, TimeUnit.MILLISECONDS)) break; }
			catch (InterruptedException e) { break; }
		}
		stop();
		throw new IllegalStateException("the office did not accept connections on " + acceptString);
	}

	public void stop()
	{
		if (process == null) return;
		// the office and the processes it started, each ended and waited for
		List<ProcessHandle> office = new ArrayList<>(process.descendants().toList());
		office.add(process.toHandle());
		office.forEach(ProcessHandle::destroy);
		office.forEach(p -> p.onExit().join());
	}
}
