package com.zalvovan;

/**
 * The cipher kinds the auth server issues keys for; the value is matched against the
 * "cipherType" of each key that sign-in stored.
 */
public enum CipherType {
    RC4_40("RC4_40"),
    AES_128_CBC("AES_128_CBC");

    private final String value;

    CipherType(String value) {
        this.value = value;
    }

    /**
     * The string compared with each stored key's cipherType; it equals the constant's name.
     */
    public String getValue() {
        return value;
    }
}
