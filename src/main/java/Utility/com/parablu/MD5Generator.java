package Utility.com.parablu;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 of strings, from which the unique ODB folder name of a device UUID is made.
 */
public class MD5Generator {

	// The MD5 of the string's UTF-8 bytes, as 32 lowercase hex characters.
	public static String generateMD5OfString(String value) {
		return DigestUtils.md5Hex(value);
	}
}
