/*
 * Read-only holder for a cipher algorithm name, key and IV as strings; the constructor copies each
 * argument, so a null argument throws NullPointerException.
 */
package com.zalvovan.util;

public class CipherOption {
	private String algorithm;
	private String key;
	private String iv;
	
	public CipherOption(String algorithm, String key, String iv) {
		super();
		this.algorithm = new String(algorithm);
		this.key = new String(key);
		this.iv = new String(iv);
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getKey() {
		return key;
	}

	public String getIV() {
		return iv;
	}

}
