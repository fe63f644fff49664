package com.drararix.bpdec;

/**
 * 복호화 함수를 가지고 있는 클래스<br>
 * Class that has decryption function.
 */
class Decryption {
	static {
		System.loadLibrary("EDBDecryption");
	}
	
	native byte[] procPrsCryp(byte[] encryptedData, int nDrugMode);
	
}
