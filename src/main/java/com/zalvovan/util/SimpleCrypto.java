package com.zalvovan.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

	/**
	 * Encrypt method.
	 * 
	 * @param cleartext to encrypt.
	 * @param cipherOption for cipher option.
	 * @return Return encrypted data by HEX string.
	 * @throws Exception
	 */
	public static String encrypt(String cleartext, CipherOption cipherOption) throws Exception
	{
		// Key and IV are hex strings. The key must decode to 16, 24 or 32 bytes, i.e. 32, 48 or 64
		// hex characters.
		byte[] rawKey = CryptoUtil.hex2Bytes(cipherOption.getKey());
		
		// Cleartext bytes use the platform default charset, and decrypt builds its String the same
		// way, so both sides must share that charset.
		return CryptoUtil.bytes2Hex(encrypt(rawKey, cleartext.getBytes(), cipherOption));
	}
	
	/**
	 * Decrypt method.
	 * 
	 * @param encrypted data to decrypt.
	 * @param cipherOption for cipher option.
	 * @return Return decrypted string.
	 * @throws Exception
	 */
	public static String decrypt(String encrypted, CipherOption cipherOption) throws Exception
	{
		byte[] rawKey = CryptoUtil.hex2Bytes(cipherOption.getKey());
		
		return new String(decrypt(rawKey, CryptoUtil.hex2Bytes(encrypted), cipherOption));
	}

	/**
	 * Encrypt method.
	 * 
	 * @param raw key data for encipherment. 
	 * @param clear data to encrypt.
	 * @param cipherOption for cipher option.
	 * @return Return encrypted data.
	 * @throws Exception
	 */
    protected static byte[] encrypt(byte[] raw, byte[] clear, CipherOption cipherOption) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // The transformation must be an AES mode that accepts an IV, such as CBC. ECB rejects the
        // IvParameterSpec passed to init.
        Cipher cipher = Cipher.getInstance(cipherOption.getAlgorithm());

        byte[] iv = CryptoUtil.hex2Bytes(cipherOption.getIV());
        
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(clear);
    }

    /**
     * Decrypt method.
     * 
     * @param raw key data.
     * @param encrypted data to decrypt.
     * @param cipherOption for cipher option.
     * @return Return decrypted data.
     * @throws Exception
     */
    protected static byte[] decrypt(byte[] raw, byte[] encrypted, CipherOption cipherOption) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(cipherOption.getAlgorithm());

        // The IV must decode to 16 bytes, the AES block size.
        byte[] iv = CryptoUtil.hex2Bytes(cipherOption.getIV());
        
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
        return cipher.doFinal(encrypted);
    }
}
