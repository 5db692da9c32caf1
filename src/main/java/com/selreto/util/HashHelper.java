/*
 * Hashes byte arrays, strings or any object's toString() with a java.security MessageDigest chosen
 * by Algorithm, and can render the digest as a zero-padded hex string through HexStringHelper.
 */
package com.selreto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashHelper {
    public enum Algorithm {
        MD5("MD5"),
        SHA256("SHA256");

        private String name = "";

        Algorithm(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }
    
    /**
     * A new MessageDigest is fetched for each call, so no digest state is shared between calls; an
     * unsupported algorithm name is raised as an unchecked RuntimeException.
     */
    private static MessageDigest getMessageDigest(Algorithm algorithm) {
        try {
            return MessageDigest.getInstance(algorithm.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] hash(byte[] data, Algorithm algorithm) {
        return getMessageDigest(algorithm).digest(data);
    }

    public static byte[] hash(String data, Algorithm algorithm) {
        // Encodes the string with the platform default charset.
        return hash(data.getBytes(), algorithm);
    }

    public static byte[] hash(Object data, Algorithm algorithm) {
        return hash(data.toString(), algorithm);
    }

    public static String hashToHexString(Object data, Algorithm algorithm) {
        return HexStringHelper.toString(hash(data, algorithm));
    }
}
