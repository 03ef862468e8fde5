/*
 * Stand-in for the outside framework library's Encryptor (the library can't be had): the request
 * and reply encryption that the loaders and the portal share. AES keyed by the SHA-256 of the key
 * string, a random IV before the cipher text, all written as Base64 (URL-safe when asked) or hex.
 */
package net.ralrera.framework.communication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryptor {
    private final SecretKeySpec key;
    private final boolean base64;
    private final boolean urlSafe;

    public Encryptor(String key, boolean base64, boolean urlSafe) {
        try {
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        this.base64 = base64;
        this.urlSafe = urlSafe;
    }

    public String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        if (!base64) {
            StringBuilder hex = new StringBuilder();
            for (byte b : all) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(all);
    }

    public String decrypt(String text) throws Exception {
        text = text.trim();
        byte[] all;
        if (base64) {
            all = (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text);
        } else {
            all = new byte[text.length() / 2];
            for (int i = 0; i < all.length; i++) {
                all[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
