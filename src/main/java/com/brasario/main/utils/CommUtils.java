/*
 * Builds string signatures from an identifier and a seed. One way hashes both, returning Base64 or
 * hex. The other encrypts the identifier under a 16-byte key cut from the SHA-1 digest of the seed
 * and returns hex. Every method returns null after printing the exception when an algorithm,
 * cipher or encoding step fails. Both hex paths share bytArrayToHex.
 */
package com.brasario.main.utils;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommUtils {
    static CommUtils instance;
    public static CommUtils getInstance() {
        if(instance == null) {
            instance = new CommUtils();
        }
        return instance;
    }

    /**
     * Hashes the identifier's UTF-8 bytes followed by the seed's, so swapping the arguments
     * changes the result; Base64 output has no line breaks.
     */
    public String getSignature(String identifier, String seed, String hashingMethod) {
        MessageDigest digest = null;
        String base64Signature = null;
        try {
            digest = MessageDigest.getInstance(hashingMethod);
            digest.update(identifier.getBytes("UTF-8"));
            digest.update(seed.getBytes("UTF-8"));

            base64Signature = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return base64Signature;
    }

    /**
     * Same digest as getSignature, but written as lowercase hex with two characters per byte.
     */
    public String getSignatureType3(String identifier, String seed, String hashingMethod) {
        MessageDigest digest = null;
        String hexStringSignature = null;
        try {
            digest = MessageDigest.getInstance(hashingMethod);
            digest.update(identifier.getBytes("UTF-8"));
            digest.update(seed.getBytes("UTF-8"));

            byte[] byteSignature = digest.digest();
            hexStringSignature = bytArrayToHex(byteSignature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hexStringSignature;
    }

    /**
     * hashingMethod names both the key algorithm and the cipher transformation, and the IV is
     * sixteen zero bytes. Equal identifier, seed and method therefore always give the same hex
     * output.
     */
    public String getSignatureType2(String identifier, String seed, String hashingMethod) {

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(seed.getBytes("UTF-8"));
            byte[] key = new byte[16];
            byte[] digestByte = sha.digest();
            System.arraycopy(digestByte, 0, key, 0, key.length);

            SecretKeySpec skey = new SecretKeySpec(key, hashingMethod);
            Cipher cipher = Cipher.getInstance(hashingMethod);
            byte[] iv = new byte[16];
            cipher.init(Cipher.ENCRYPT_MODE, skey, new IvParameterSpec(iv));
            byte[] encryptedSignature = cipher.doFinal(identifier.getBytes("UTF-8"));

            String hexStringSignature = bytArrayToHex(encryptedSignature);
            return hexStringSignature;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses "AES" with the provider's default mode and padding regardless of hashingMethod. The key
     * comes from the seed's bytes in the platform default charset.
     */
    @SuppressLint({"TrulyRandom", "NewApi"})
    public String getSignatureType4(String identifier, String seed, String hashingMethod) {

        try {
            seed.getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            byte[] digestByte = sha.digest(seed.getBytes());
            byte[] key = Arrays.copyOf(digestByte, 16); // use only first 128 bit

            SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedTextBytes = cipher.doFinal(identifier.getBytes("UTF-8"));

            String hexStringSignature = bytArrayToHex(encryptedTextBytes);
            return hexStringSignature;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * b & 0xff lifts negative bytes into 0–255 before formatting, so each byte yields exactly two
     * digits; -1 becomes "ff".
     */
    String bytArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
            sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }
}
