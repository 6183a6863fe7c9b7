/*
 * Holds a cipher type, secret key and AES initial vector, all fixed at construction, and encrypts
 * or decrypts strings with them. encrypt and decrypt mirror each other. For RC4_40, encrypt turns
 * the RC4 output into hex text and decrypt reads hex back into bytes before applying RC4. For
 * AES_128_CBC, both pass a CipherOption built from the fixed transformation, key and IV to
 * SimpleCrypto. Any other type, including null, yields null, as does any caught exception.
 */
package com.zalvovan;

import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CryptoUtil;
import com.zalvovan.util.RC4;
import com.zalvovan.util.SimpleCrypto;

/**
 * 암호화용 클래스 <br>
 */
public class Cipher {
    private static final String AES_ALGORITHM = "AES/CBC/PKCS7Padding";

    private CipherType cipherType;
    private String secretKey = null;
    private String aesInitialVector = null;

    public Cipher(CipherType cipherType, String secretKey, String aesInitialVector) {
        this.cipherType = cipherType;
        this.secretKey = secretKey;
        this.aesInitialVector = aesInitialVector;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Cipher{");
        // Writes "null" for a missing type instead of calling getValue on null.
        sb.append("CipherType=").append((cipherType != null) ? cipherType.getValue() : "null");
        sb.append(", SecretKey=").append(secretKey);
        sb.append(", AESInitialVector=").append(aesInitialVector);
        sb.append("}");
        return sb.toString();
    }

    public CipherType getCipherType() {
        return cipherType;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getAESInitialVector() {
        return aesInitialVector;
    }

    public String encrypt(String cleartext) {
        if (cipherType == CipherType.RC4_40) {
            RC4 rc4;
            try {
                // A fresh RC4 is built on each call from the key alone, so decrypt starts from the
                // same key state as encrypt.
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // getBytes is outside the try, so a null cleartext throws NullPointerException rather
            // than returning null.
            return CryptoUtil.bytes2Hex(rc4.rc4(cleartext.getBytes()));
        } else if (cipherType == CipherType.AES_128_CBC) {
            // The initial vector is read only in this branch; the RC4 branch ignores it.
            CipherOption option = new CipherOption(AES_ALGORITHM, secretKey, aesInitialVector);
            try {
                return SimpleCrypto.encrypt(cleartext, option);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public String decrypt(String ciphertext) {
        if (cipherType == CipherType.RC4_40) {
            RC4 rc4;
            try {
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // The bytes are turned back into a String with the platform default charset, matching
            // getBytes in encrypt.
            return new String(rc4.rc4(CryptoUtil.hex2Bytes(ciphertext)));
        } else if (cipherType == CipherType.AES_128_CBC) {
            CipherOption option = new CipherOption(AES_ALGORITHM, secretKey, aesInitialVector);
            try {
                return SimpleCrypto.decrypt(ciphertext, option);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
