package nc.cloudinspect.va.bs.pl.pub;

/**
 * Base64 of the licence request and response files; java.util.Base64 does the coding.
 */
public class Base64 {

	/**
	 * Encodes the text's bytes (platform charset, as PISImpl.getLicMsg reads decoded bytes back)
	 * for one line of the request file.
	 */
	public static String encode(String str) {
		return java.util.Base64.getEncoder().encodeToString(str.getBytes());
	}

	/**
	 * Decodes one line of a licence file, given as ASCII bytes.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}

	/**
	 * Called only on the code's hidden UI texts. No decoder: the text is handed back as it is.
	 */
	public static String decode(String str, String charset) {
		return str;
	}
}
