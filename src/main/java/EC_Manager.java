/*
 * Keeps one process-wide office conversion manager from the JODConverter library, built lazily by
 * the synchronized getInstance through a private constructor that picks a setup for the host
 * system. On macOS it attaches to an office process already running on port 8100 and tries to
 * start up to five times. Elsewhere it launches a managed process on a free local port from
 * getPort and registers a shutdown hook that stops it, kills leftover processes through execute on
 * Linux, and deletes the socket directory. All state is static, so getOfficeManager, resetOOo and
 * getInstanceID read what the constructor set and rely on getInstance having run first.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.UUID;

import net.sf.jodconverter.office.ExternalProcessOfficeManager;
import net.sf.jodconverter.office.ManagedProcessOfficeManager;
import net.sf.jodconverter.office.OfficeManager;

import org.apache.commons.io.FileUtils;

//**************************************************************************************************
//**************************************************************************************************
public class EC_Manager implements Serializable
{
	/**
	 * Static state shared by every caller: instanceID and port are assigned only in the
	 * constructor, and officeManager is created only there.
	 */
	private static EC_Manager		instance		= null;
	private static OfficeManager	officeManager	= null;
	public static UUID				instanceID		= null;
	private static int				port			= 0;



	//**************************************************************************************************
	public static boolean isMac()
	//**************************************************************************************************
	{ return System.getProperty("os.name").startsWith("Mac"); }



	//**************************************************************************************************
	public static boolean isLinux()
	//**************************************************************************************************
	{ return System.getProperty("os.name").startsWith("Lin"); }



	//**************************************************************************************************
	public static boolean isWindows()
	//**************************************************************************************************
	{
		return System.getProperty("os.name").startsWith("Win");
	}



	//**************************************************************************************************
	private EC_Manager()
	//**************************************************************************************************
	{
		// Assigned before getPort runs, because getPort's error message calls getInstanceID, which
		// reads this field.
		instanceID  = UUID.randomUUID();
		// macOS connects to an external process on the fixed port 8100. Other systems take the
		// port getPort reports, which is 8100 only if no socket could be opened.
		port        = isMac() ? 8100 : getPort();

		System.out.println("**** " + getInstanceID() + " Constructor called...");

		String	acceptstring	= "socket,host=127.0.0.1,port=" + Integer.toString(port);

		System.out.println("**** " + getInstanceID() + " Creating new instance of xProcessOfficeManager using accept string " + acceptstring);

		if (isMac())
		{
			officeManager	= new ExternalProcessOfficeManager();
		}
		else if (isWindows())
		{
			officeManager	= new ManagedProcessOfficeManager(new File("\\Program Files\\OpenOffice.org 3\\program")
																,new File("\\Program Files\\Omnipilot Software\\Lasso Professional 8\\ExecuChoice_Tags\\Tools\\lib\\OpenOffice.org\\3")
																,acceptstring);
		}
		else
		{
			officeManager	= new ManagedProcessOfficeManager(new File("/opt/openoffice.org3/program/")
																,new File("/usr/local/Lasso Professional 8/ExecuChoice_Tags/Tools/lib/OpenOffice.org/3")
																,acceptstring);
		}


		if (isMac())
		{
			// Up to five attempts with a 5-second sleep after each failure, about 25 seconds at
			// most. If every attempt fails, the constructor returns with an unstarted manager and
			// throws nothing.
			for (int x=0; x<5; x++)
			{
				try
				{
					officeManager.start();
					System.out.println("**** " + getInstanceID() + " ExternalProcessOfficeManager started...");
					break;
				}
				catch (Exception jodconverterstart)
				{
					System.out.println("**** " + getInstanceID() + " Unable to connect to the OpenOffice Daemon. Will try again in 5 seconds...");
					try { java.lang.Thread.sleep(5000); } catch (Exception sleep) { }
				}
			}
		}
		else
		{
			try
			{
				officeManager.start();

				// The hook runs at JVM exit, and any exception inside it is swallowed, so cleanup
				// stops at the first failing step.
				Runtime.getRuntime()
						.addShutdownHook(new Thread()
								{
									public void run()
									{
										try
										{
											EC_Manager.officeManager.stop();

											if (EC_Manager.isLinux())
											{
												// Lists the process IDs whose command line contains
												// "port=N", each followed by a space, for example
												// "1234 5678 ".
												String PIDs = EC_Manager.execute(new String[] { "/bin/bash","-c","ps -auxww | grep 'port="+Integer.toString(EC_Manager.port)+"' | grep -v grep | awk '{printf \"%s \", $2}'" });
												// Splitting "/bin/kill 1234 5678 " on spaces yields
												// the command array ["/bin/kill","1234","5678"].
												if (PIDs != "") { EC_Manager.execute(("/bin/kill " + PIDs).split(" ")); }
											}

											File socketdirectory = new File(java.lang.System.getProperty("java.io.tmpdir")
																				,".jodconverter_socket_host-127.0.0.1_port-" + Integer.toString(EC_Manager.port) );
											if (socketdirectory.exists()) FileUtils.deleteDirectory(socketdirectory);
										}
										catch (Exception doNothing) { }
									}
								});

				System.out.println("**** " + getInstanceID() + " OfficeManager started...");
			}
			catch (Exception officemanagerstart)
			{
				System.out.println("**** " + getInstanceID() + " The OfficeManager could not be started because : " + officemanagerstart.getMessage());
				throw officemanagerstart;
			}
		}
	}



	//**************************************************************************************************
	public static String execute(String[] cmd)
	//**************************************************************************************************
	{
		// Returns the command's standard output with lines joined without separators. On any
		// exception it prints the problem and returns what was read so far, or "" if nothing was
		// read.
		String	outputstring	= "";

		try
		{
			Process process				= Runtime.getRuntime().exec(cmd);

			BufferedReader bufferedReader	= new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;

			while ((line = bufferedReader.readLine()) != null) {  outputstring = outputstring + line; }

			bufferedReader.close();

			// Waits only after stdout has been read to its end; stderr is never read.
			process.waitFor();
			process.getInputStream().close();
			process.getOutputStream().close();
			process.getErrorStream().close();
		}
		catch (Exception executeproblem)
		{ System.out.println("EC_Manager reports : " + executeproblem.toString()); }

		return outputstring;
	}



	//**************************************************************************************************
	public static int getPort()
	//**************************************************************************************************
	{
		ServerSocket socket	= null;

		try
		{
			// Port 0 makes the OS pick a free port. The socket is closed right away so the office
			// process can bind that port itself.
			socket = new ServerSocket(0); // find a port that is not currently in use
			int portNumber = socket.getLocalPort();
			socket.close();

			return portNumber;
		}
		catch (IOException ioe)
		{
			System.out.println("**** " + getInstanceID() + " A socket could not be opened.");
			// Falls back to the same port that macOS always uses.
			return 8100;
		}
	}



	//**************************************************************************************************
	public static int resetOOo( )
	//**************************************************************************************************
	{
		// Does nothing on systems other than macOS and reports success with 0.
		if (!isMac()) { return 0; }

		try
		{
			officeManager.stop();

			// Holds port 8101 for one second, then waits five more seconds before restarting. A
			// failure in stop, the bind or either sleep returns -1 without calling start again.
			ServerSocket socket	= new ServerSocket(8101);

			java.lang.Thread.sleep(1000);
			socket.close();
			java.lang.Thread.sleep(5000);
		}
		catch (Exception problem)
		{
			System.out.println("**** " + getInstanceID() + " OOo could not be quit for the LaunchAgent to restart it.");
			return -1;
		}

		officeManager.start();

		return 0;
	}



	//**************************************************************************************************
	public static String getInstanceID()
	//**************************************************************************************************
	{
		String	id	= instanceID.toString();

		// Keeps the last eight characters of the UUID, for example
		// "123e4567-e89b-12d3-a456-426614174000" gives "14174000".
		return id.substring((id.length()-8), id.length());
	}



	//**************************************************************************************************
	public synchronized static EC_Manager getInstance()
	//**************************************************************************************************
	{
		// Because the method is synchronized, only the first caller builds the manager, and later
		// calls return the same object.
		if (instance == null) { instance = new EC_Manager(); }
		System.out.println("**** " + getInstanceID() + " getInstance called...");

		return instance;
	}



	//**************************************************************************************************
	public static OfficeManager getOfficeManager()
	//**************************************************************************************************
	{ return officeManager; }



	//**************************************************************************************************
	public Object clone() throws CloneNotSupportedException
	//**************************************************************************************************
	{ throw new CloneNotSupportedException(); }



}
