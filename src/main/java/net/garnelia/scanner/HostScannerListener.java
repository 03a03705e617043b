package net.garnelia.scanner;

/**
 * Told each time a HostScanner finds a service on its host; description is the service name.
 */
public interface HostScannerListener {
	void hostUpdated(String description, HostScanner scanner);
}
