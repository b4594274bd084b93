// Uses EC_Manager as its callers do; when main returns, the shutdown hook stops the office.
public class Example
{
	public static void main(String[] args)
	{
		// Prints true only when both calls return the same manager.
		System.out.println(EC_Manager.getInstance() == EC_Manager.getInstance());
		System.out.println(EC_Manager.getOfficeManager());
		System.out.println(EC_Manager.resetOOo());
	}
}
