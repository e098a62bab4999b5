package com.dranetra.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public static int LEADS_ENCRYPTION;
	
	public static String encrypt(String data, String aesKey) {
		SecretKeySpec aesKeySpec = new SecretKeySpec(Base64.decode(aesKey, Base64.DEFAULT), "AES");
		String enc = "";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKeySpec);            
            byte[] input = cipher.doFinal(data.getBytes());
            enc = new String(Base64.encode(input, Base64.DEFAULT));   
		}catch (Exception e) {
			// A NULL value stays empty, as an empty cell; a cipher that fails is an error, not an empty value.
			if (data != null)
				throw new IllegalStateException(e);
		}
		return enc;
	}
	
	public static String decrypt(String base64Data, String aesKey) {
		SecretKeySpec aesKeySpec = new SecretKeySpec(Base64.decode(aesKey, Base64.DEFAULT), "AES");
		String dec = "";
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec);            
            byte[] input = cipher.doFinal(Base64.decode(base64Data, Base64.DEFAULT));
            dec = new String(input);   
		}catch (Exception e) {
			// A NULL value stays empty, as an empty cell; a cipher that fails is an error, not an empty value.
			if (base64Data != null)
				throw new IllegalStateException(e);
		}
		return dec;
	}
}
