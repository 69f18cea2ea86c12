/*
 * Hashes a passphrase's UTF-8 bytes with SHA-256 to form a 256-bit AES key, then encrypts strings
 * to Base64 text and decrypts such text back, using AES in CBC mode with PKCS7 padding. Both
 * methods share one Cipher object and re-initialise it at the start of each call, so concurrent
 * calls on one instance would interfere with each other.
 */
package com.pribevan.scanner;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	private final SecretKeySpec keySpec;
	private final Cipher cipher;
   private   AlgorithmParameterSpec ivSpec;
	private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

	public AesCipher(String seedKey) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(seedKey.getBytes("UTF-8"));
		byte[] keyBytes = new byte[32]; //24 is for 192 bits, 32 for 256 bits
		// SHA-256 always yields 32 bytes, so the whole digest is copied; a shorter keyBytes array
		// would keep only the digest's leading bytes.
		System.arraycopy(digest.digest(), 0, keyBytes, 0, keyBytes.length);

		cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		keySpec = new SecretKeySpec(keyBytes, "AES");

		// The IV is made once here and reused by every encrypt and decrypt call, which is what
		// lets decrypt invert encrypt's output.
		ivSpec=createIv();
	}
	public AlgorithmParameterSpec createIv() {
		final byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0 };
		return new IvParameterSpec(iv);
	}
	
	public String encrypt(String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		
		byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
		
		// Base64.DEFAULT adds line breaks to the text; decrypt decodes with the same flag, which
		// accepts them.
		return new String(Base64.encode(encrypted, Base64.DEFAULT),"UTF-8");
	}
	
	public String decrypt(String encryptedValue) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException{

		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
		
		byte[] decodedValue = Base64.decode(encryptedValue, Base64.DEFAULT);
		// Text produced with a different seed key usually fails here with BadPaddingException.
		byte[] decryptedVal = cipher.doFinal(decodedValue);
		
		return new String(decryptedVal,"UTF-8");
	}
}
