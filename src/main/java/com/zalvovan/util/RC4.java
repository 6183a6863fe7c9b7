/*
 * Stream cipher with state: the constructor runs the key schedule over a 256-byte permutation, and
 * each rc4 call XORs data with the next keystream bytes.
 */
package com.zalvovan.util;

public class RC4
{
	private byte[] state;
	private int x, y;

	/**
	 * init
	 *
	 * @param key
	 */
	public RC4(String key) throws NullPointerException
	{
		this(key.getBytes());
	}

	/**
	 * init
	 *
	 * @param key
	 */
	public RC4(byte[] key) throws NullPointerException
	{
		state = new byte[256];

		for (int i = 0; i < 256; i++)
			state[i] = (byte) i;

		x = 0;
		y = 0;

		// Rejects a null or empty key; an empty key would otherwise make i % key.length divide by
		// zero.
		if(key == null || key.length == 0)
			throw new NullPointerException();

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			j = (j + (key[i % key.length] & 0xFF) + (state[i] & 0xFF)) & 0xFF;
			byte temp = state[i];
			state[i] = state[j];
			state[j] = temp;
		}
	}

	public byte[] rc4(String data)
	{
		if(data == null)
		{
			return null;
		}

		return rc4(data.getBytes());
	}

	/**
	 * x, y and state persist between calls, so successive calls continue one keystream; decrypting
	 * needs a fresh instance with the same key.
	 */
	public byte[] rc4(byte[] data)
	{
		if(data == null)
		{
			return null;
		}

		byte[] result = new byte[data.length];

		for(int i = 0; i < data.length; ++i)
		{
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte temp = state[x];
			state[x] = state[y];
			state[y] = temp;

			result[i] = (byte) (data[i] ^ state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF]);
		}

		return result;
	}
}
