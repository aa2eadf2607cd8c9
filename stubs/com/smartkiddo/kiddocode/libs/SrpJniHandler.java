// Stand-in for the robot login library (SRP JNI), which is not served: a real SRP-6a client in
// Java (SHA-256, 512-bit group, g = 2, values padded to 64 bytes). The stand-in robot in
// com.galvoto.kiddocode.standin is the matching server and uses the group and hashes below.
package com.smartkiddo.kiddocode.libs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SrpJniHandler {
    public static final BigInteger N = new BigInteger(
            "d8bacd722a5b52cb5039ae391d91958a78063d1f06e597a58b60d400dc9d0e72"
            + "f45d8e9364b31d3ed0e542d6fa07cf03b2b7de5a9c90a07d03ef20fc031c05d7", 16);
    public static final BigInteger g = BigInteger.valueOf(2);
    public static final int LENGTH = 64;

    private static final SecureRandom random = new SecureRandom();

    private String username;
    private String password;
    private BigInteger a;
    private BigInteger A;
    private byte[] sessionKey;

    public static byte[] hash(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts)
                md.update(part);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value as an unsigned big-endian number of exactly LENGTH bytes. */
    public static byte[] pad(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[LENGTH];
        int n = Math.min(raw.length, LENGTH);
        System.arraycopy(raw, raw.length - n, out, LENGTH - n, n);
        return out;
    }

    public static BigInteger number(byte[] bytes) {
        return new BigInteger(1, bytes);
    }

    /** k = H(N | PAD(g)) */
    public static BigInteger multiplier() {
        return number(hash(pad(N), pad(g)));
    }

    /** x = H(salt | H(I ":" P)) */
    public static BigInteger privateKey(byte[] salt, String user, String pass) {
        return number(hash(salt, hash((user + ":" + pass).getBytes(StandardCharsets.UTF_8))));
    }

    /** u = H(PAD(A) | PAD(B)) */
    public static BigInteger scrambler(BigInteger A, BigInteger B) {
        return number(hash(pad(A), pad(B)));
    }

    /** M1 = H(H(N) xor H(g) | H(I) | salt | PAD(A) | PAD(B) | K) */
    public static byte[] evidence(String user, byte[] salt, BigInteger A, BigInteger B, byte[] key) {
        byte[] hn = hash(pad(N));
        byte[] hg = hash(pad(g));
        for (int i = 0; i < hn.length; i++)
            hn[i] ^= hg[i];
        return hash(hn, hash(user.getBytes(StandardCharsets.UTF_8)), salt, pad(A), pad(B), key);
    }

    public void init(String username, String password) {
        this.username = username;
        this.password = password;
        sessionKey = null;
        do {
            a = new BigInteger(256, random);
        } while (a.signum() == 0);
        A = g.modPow(a, N);
    }

    public void reinit(String username, String password) {
        init(username, password);
    }

    public void release() {
        username = password = null;
        a = A = null;
        sessionKey = null;
    }

    public byte[] getPublicKeyBytes() {
        return A == null ? null : pad(A);
    }

    /**
     * Takes the server's salt and public value B and returns the client evidence M1, or null when
     * B or the scrambler is zero (the exchange must then fail).
     */
    public byte[] verify(byte[] salt, byte[] serverPublic) {
        if (A == null)
            return null;
        BigInteger B = number(serverPublic);
        BigInteger u = scrambler(A, B);
        if (B.mod(N).signum() == 0 || u.signum() == 0)
            return null;
        BigInteger x = privateKey(salt, username, password);
        BigInteger base = B.subtract(multiplier().multiply(g.modPow(x, N))).mod(N);
        BigInteger S = base.modPow(a.add(u.multiply(x)), N);
        sessionKey = hash(pad(S));
        return evidence(username, salt, A, B, sessionKey);
    }

    public String getSessionKeyHex() {
        if (sessionKey == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : sessionKey)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
