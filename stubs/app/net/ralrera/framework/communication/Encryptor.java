/*
 * Stand-in for the outside framework library's Encryptor (the library can't be had): the request
 * and reply encryption that the loaders and the portal share. AES keyed by the SHA-256 of the key
 * string, a random IV before the cipher text, all written as Base64 (URL-safe when asked) or hex.
 */
package net.ralrera.framework.communication;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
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
        this.key = new SecretKeySpec(DigestUtils.sha256(key), "AES");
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
            return Hex.encodeHexString(all);
        }
        return (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(all);
    }

    public String decrypt(String text) throws Exception {
        text = text.trim();
        byte[] all = base64 ? (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(text)
                : Hex.decodeHex(text);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
