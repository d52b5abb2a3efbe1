// Starts every stand-in server: the printer's OctoPrint, the cloud service and the local updater.
package stubs;

public class Stubs {
	public static void startAll() {
		PrinterServer.start();
		CloudService.start();
		Updater.start();
	}
}
