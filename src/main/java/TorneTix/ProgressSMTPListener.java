package TorneTix;

/**
 Implement this interface to receive the status information of the current command,
 for instance to maintain your GUI.<br>
 Register it in the 'liste' field of PopServer.
 */
public interface ProgressSMTPListener {
	/**
	 Called with a status text, or with the server's answer when a command fails
	 */
	void progressText(String s);
}
