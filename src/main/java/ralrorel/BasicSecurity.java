/*
 * Loads a native security library at class initialization and exposes one lazily created instance
 * whose getRand passes the length and output buffer to the native random function and returns its
 * code.
 */
package ralrorel;

public class BasicSecurity {

	static {
		System.load("/system/lib/libposSecurity.so");
	}
	
	private static class SecurityHolder {
		private static BasicSecurity basicSecurity = new BasicSecurity();
	}

	public static BasicSecurity getInstance() {
		return SecurityHolder.basicSecurity;
	}
	
	private BasicSecurity() {
		
	}

	public int getRand(final int nLen, byte[] rand){
		
	    return _security_rand(nLen, rand);
	}
	
	private native int _security_rand(int nLen, byte[] rand);

}
