package IxtaTia;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Identifies the machine the driver runs on.
 */
class NodeIdentity {
	/**
	 * A stable id made from the host name and the user.
	 */
	public static String getNodeId() {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e) {
			host = "localhost";
		}
		// nameUUIDFromBytes makes a name-based UUID, so the same host and user always give the
		// same id.
		return UUID.nameUUIDFromBytes((host + "/" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
	}
}
