/*
 * Derives strings from MD5: hashes login keys and serials, builds an export key from a serial plus
 * a login key, and wraps a serial together with its hash and length so that it can be read back
 * out.
 */
package com.galviro.backupmyphoto.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

public class EncryptHelper {

	public static String getMD5String(String source) {
		String md5string = null;
		
		try {
			MessageDigest md;
			BigInteger bigInt;
			
			md = MessageDigest.getInstance("MD5");
			md.update(source.getBytes("UTF-8"));
			
			// A sign of 1 makes the digest read as a positive number, so the hex text has no minus
			// sign; failures leave the result null.
			bigInt = new BigInteger(1, md.digest());
			md5string = bigInt.toString(16);
		
		} catch(Exception e) {
			C.log(e);
		}
		
		return md5string;
	}
	
	public static String getExportKeyString(String appSerial, String loginKey) {
		String keyString = String.format(Locale.US, "%s%s", appSerial, loginKey);
		
		return EncryptHelper.getMD5String(keyString);
	}
	
	public static String getEncryptedAppSerial(String appSerial) {
		// The layout is serial, then its hash, then "c" and the serial length; a 32-character
		// serial ends in "c32".
		return appSerial + EncryptHelper.getMD5String(appSerial) + "c" + String.valueOf(appSerial.length());
	}
	
	public static String getDecryptedAppSerial(String fileName) {
		String decryptedSerialString = null;
		
		try {
			// Get full length of original serial string from encrypted string
			String tmpString = fileName.substring(fileName.lastIndexOf("c") + 1);
			int oriSerialLength = Integer.valueOf(tmpString).intValue();
			
			// The digits after the last "c" cannot contain a "c", so that "c" is the one added by
			// getEncryptedAppSerial.
			decryptedSerialString = fileName.substring(0, oriSerialLength);
		
		} catch(Exception e) {
			C.log(e);
		}
		
		return decryptedSerialString;
	}
	
}
