package ralrorel;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the random source, libposSecurity.so: a Robolectric shadow of BasicSecurity that
 * fills from SecureRandom.
 */
@Implements(BasicSecurity.class)
public class ShadowBasicSecurity {
	private static final SecureRandom RANDOM = new SecureRandom();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected int _security_rand(int nLen, byte[] rand) {
		if (nLen < 1 || nLen > rand.length) {
			return -1;
		}
		byte[] bytes = new byte[nLen];
		RANDOM.nextBytes(bytes);
		System.arraycopy(bytes, 0, rand, 0, nLen);
		return 0;
	}
}
