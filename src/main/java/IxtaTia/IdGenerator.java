package IxtaTia;

import java.util.UUID;

class IdGenerator {
	
	/**
	 * Generates a random identifier in hexadecimal form.
	 *  
	 * @return random identifier 
	 */
	public static String newRandomId() {
		// Only the 32-bit hash of a random UUID is kept, so the result has at most 8 hex digits
		// and no leading zeros.
		return Integer.toHexString(UUID.randomUUID().hashCode());
	}
}
