/*
 * Converts the payload to KSC5601 bytes, runs the native procPrsCryp with the given mode, and
 * decodes the returned bytes with the same charset.
 */
package com.drararix.bpdec;

import java.io.UnsupportedEncodingException;

/**
 * 복호화 유틸리티 클래스<br>
 * Decryption utility class 
 */
class PrsCryptUtil {

	static String decryptPrs(String encodedData, int nDrugMode) {

		byte[] encodedDataArray;
		byte[] decodedDataArray;
		String decodedData = null;

		try {
			encodedDataArray = encodedData.getBytes("KSC5601");
			decodedDataArray = new Decryption().procPrsCryp(encodedDataArray, nDrugMode);

			try {
				decodedData = new String(decodedDataArray, "KSC5601");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Any exception, including one caused by a null native result, makes the method return
			// null.
			return decodedData;
		} catch (Exception e) {
			return null;
		}
		
	}

}
