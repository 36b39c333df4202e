/*
 * Holds an EdDSA algorithm code, accepting only 3, 4, 5 or 6 and rejecting any other value with
 * error 280.
 */
package IxtaTia;

import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;

class EdDsaParameterSpec implements Serializable,
		AlgorithmParameterSpec {
	private int algorithm;

	public EdDsaParameterSpec(int algorithm) {
		if (algorithm != 3 && algorithm != 4
				&& algorithm != 5 && algorithm != 6)
			throw new CryptoRuntimeException(280, "Invalid EdDSA algorithm.");
		this.algorithm = algorithm;
	}

	public int getAlgorithm() {
		return algorithm;
	}
}
