// Stand-in for JODConverter 3.0's OfficeManager, which no package registry serves.
package net.sf.jodconverter.office;

public interface OfficeManager
{
	void start();

	void stop();
}
