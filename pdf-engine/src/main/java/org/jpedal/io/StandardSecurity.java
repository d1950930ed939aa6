/*
 * Checks a password against an encryption dictionary, then decrypts the string and stream bytes of
 * individual objects. The constructor reads the dictionary once and picks the key length and the
 * RC4, AES or pass-through method for strings and for streams. authenticate must succeed before
 * decrypt does anything, because only a successful checkUser or checkHash stores the file key in
 * the shared key field. Revisions below 5 derive that key with MD5 and RC4 rounds, while revisions
 * 5 and 6 use SHA-2 hashing and AES. decrypt then derives a per-object key from it, except for
 * AES-256, which uses the file key as it is.
 */
package org.jpedal.io;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.utils.LogWriter;

/**
 * The standard security handler: checks a password against /U (or /O) and decrypts strings and
 * streams with RC4 or AES, as the /Encrypt dictionary says (/V 1, 2, 4 and 5).
 */
final class StandardSecurity {

    /**
     * Fixed 32 bytes that fill out short passwords and serve as the data checked against /U.
     */
    private static final byte[] PAD = {
            0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08,
            0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    private static final int NONE = 0, RC4 = 1, AES128 = 2, AES256 = 3;

    private final int revision, keyLength, permissions;

    private final byte[] owner, user, ownerKey, userKey, id;

    private final boolean encryptMetadata;

    private final int stringMethod, streamMethod;

    /**
     * The file key, which stays null until a password check succeeds; while it is null, decrypt
     * returns the data unchanged.
     */
    private byte[] key;

    StandardSecurity(PdfDictionary encrypt, byte[] id) {
        // A missing ID becomes an empty array, so the MD5 steps below still run and add no bytes.
        this.id = id == null ? new byte[0] : id;
        if (!"Standard".equals(encrypt.getName(PdfDictionary.getKey("Filter")))) {
            // Other handlers are only logged; the object is still built with the Standard rules.
            LogWriter.writeLog("Unsupported security handler " + encrypt.getName(PdfDictionary.getKey("Filter")));
        }
        int v = encrypt.getInt(PdfDictionary.getKey("V"));
        revision = encrypt.getInt(PdfDictionary.getKey("R"));
        permissions = encrypt.getInt(PdfDictionary.getKey("P"));
        owner = bytes(encrypt, "O");
        user = bytes(encrypt, "U");
        ownerKey = bytes(encrypt, "OE");
        userKey = bytes(encrypt, "UE");
        // Only an explicit false turns metadata encryption off; a missing entry counts as true.
        encryptMetadata = !Boolean.FALSE.equals(encrypt.get(PdfDictionary.getKey("EncryptMetadata")));
        int length = encrypt.getInt(PdfDictionary.getKey("Length"));
        // From /V 4 on, the methods come from the named crypt filters and the key length is fixed
        // at 16 bytes, or 32 for /V 5.
        if (v >= 4) {
            PdfDictionary filters = encrypt.getDictionary(PdfDictionary.getKey("CF"));
            stringMethod = method(filters, encrypt.getName(PdfDictionary.getKey("StrF")));
            streamMethod = method(filters, encrypt.getName(PdfDictionary.getKey("StmF")));
            keyLength = v >= 5 ? 32 : 16;
        } else {
            stringMethod = RC4;
            streamMethod = RC4;
            // For example, /Length 128 gives min(16, 16) = 16 bytes and /Length 56 gives 7, while
            // /V 1 or a Length below 40 gives 5.
            keyLength = v == 1 || length < 40 ? 5 : Math.min(16, length / 8);
        }
    }

    private static byte[] bytes(PdfDictionary encrypt, String name) {
        byte[] value = encrypt.getByteArray(PdfDictionary.getKey(name));
        // Missing entries become empty arrays, so later length checks and digest updates need no
        // null tests.
        return value == null ? new byte[0] : value;
    }

    /** the method of the crypt filter named; Identity (or none named) leaves the data as it is */
    private static int method(PdfDictionary filters, String name) {
        // A missing name, a missing /CF or an unknown filter all fall through to NONE.
        PdfDictionary filter = name == null || filters == null ? null : filters.getDictionary(PdfDictionary.getKey(name));
        String cfm = filter == null ? null : filter.getName(PdfDictionary.getKey("CFM"));
        if (cfm == null) {
            return NONE;
        }
        switch (cfm) {
            case "V2": return RC4;
            case "AESV2": return AES128;
            case "AESV3": return AES256;
            default: return NONE;
        }
    }

    boolean encryptsMetadata() {
        return encryptMetadata;
    }

    /** tries the password as the user password, then as the owner password */
    boolean authenticate(String password) {
        try {
            // /R 5 and 6 take the password as UTF-8, capped at 127 bytes; the owner check also
            // hashes in the first 48 bytes of /U.
            if (revision >= 5) {
                byte[] pw = password.getBytes(StandardCharsets.UTF_8);
                pw = Arrays.copyOf(pw, Math.min(127, pw.length));
                return checkHash(pw, user, userKey, new byte[0]) || checkHash(pw, owner, ownerKey, Arrays.copyOf(user, 48));
            }
            // Older revisions take one byte per character; the owner attempt recovers the padded
            // user password from /O and runs the same user check on it.
            byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
            return checkUser(pad(pw)) || checkUser(ownerToUser(pad(pw)));
        } catch (GeneralSecurityException | RuntimeException e) {
            LogWriter.writeLog("Unable to check password: " + e);
            return false;
        }
    }

    private static byte[] pad(byte[] password) {
        // For example, a 5-byte password keeps its 5 bytes and takes the first 27 bytes of PAD;
        // bytes past 32 are dropped.
        byte[] padded = Arrays.copyOf(password, 32);
        System.arraycopy(PAD, 0, padded, Math.min(32, password.length), 32 - Math.min(32, password.length));
        return padded;
    }

    private boolean checkUser(byte[] padded) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(padded);
        md5.update(owner);
        // The permissions int is added as four bytes, lowest byte first.
        md5.update(new byte[]{(byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16), (byte) (permissions >> 24)});
        md5.update(id);
        if (revision >= 4 && !encryptMetadata) {
            // From /R 4 on, unencrypted metadata adds four 0xFF bytes to the key digest.
            md5.update(new byte[]{-1, -1, -1, -1});
        }
        byte[] hash = md5.digest();
        if (revision >= 3) {
            // /R 3 and above rehash the first keyLength bytes 50 more times.
            for (int n = 0; n < 50; n++) {
                hash = md5.digest(Arrays.copyOf(hash, keyLength));
            }
        }
        byte[] candidate = Arrays.copyOf(hash, keyLength);
        byte[] check;
        // /R 2 checks 32 bytes of PAD encrypted once with the candidate key. Later revisions
        // encrypt MD5(PAD, ID) 20 times, XORing every key byte with the round number each round,
        // and compare 16 bytes.
        if (revision == 2) {
            check = rc4(candidate, PAD);
        } else {
            md5.update(PAD);
            check = md5.digest(id);
            for (int n = 0; n < 20; n++) {
                check = rc4(xor(candidate, n), check);
            }
        }
        int length = revision == 2 ? 32 : 16;
        // The length test keeps Arrays.equals in range when /U is short; a match also stores the
        // candidate as the file key.
        if (user.length >= length && Arrays.equals(check, 0, length, user, 0, length)) {
            key = candidate;
            return true;
        }
        return false;
    }

    /** the padded user password that /O holds for this owner password */
    private byte[] ownerToUser(byte[] padded) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] hash = md5.digest(padded);
        if (revision >= 3) {
            // Unlike checkUser, these rounds hash the full 16-byte digest each time.
            for (int n = 0; n < 50; n++) {
                hash = md5.digest(hash);
            }
        }
        byte[] ownerRc4 = Arrays.copyOf(hash, keyLength);
        byte[] result = owner.clone();
        if (revision == 2) {
            return rc4(ownerRc4, result);
        }
        // The rounds run from 19 down to 0, which undoes the 0-to-19 order that checkUser applies.
        for (int n = 19; n >= 0; n--) {
            result = rc4(xor(ownerRc4, n), result);
        }
        return result;
    }

    private static byte[] xor(byte[] key, int value) {
        byte[] result = key.clone();
        for (int n = 0; n < result.length; n++) {
            result[n] ^= value;
        }
        return result;
    }

    /** /R 5 and 6: the hash of the password with the validation salt against the first 32 bytes */
    private boolean checkHash(byte[] password, byte[] stored, byte[] encryptedKey, byte[] userData) throws GeneralSecurityException {
        // stored holds a 32-byte hash, then an 8-byte validation salt at 32 and an 8-byte key salt
        // at 40; anything shorter fails.
        if (stored.length < 48 || encryptedKey.length < 32) {
            return false;
        }
        byte[] hash = hash(password, Arrays.copyOfRange(stored, 32, 40), userData);
        if (!Arrays.equals(hash, 0, 32, stored, 0, 32)) {
            return false;
        }
        // Hashing with the key salt gives the AES key that unwraps the first 32 bytes of /UE or
        // /OE into the file key, with a zero IV and no padding.
        byte[] intermediate = hash(password, Arrays.copyOfRange(stored, 40, 48), userData);
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(intermediate, "AES"), new IvParameterSpec(new byte[16]));
        key = aes.doFinal(encryptedKey, 0, 32);
        return true;
    }

    private byte[] hash(byte[] password, byte[] salt, byte[] userData) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(password);
        sha.update(salt);
        byte[] k = sha.digest(userData);
        // /R 5 uses the single SHA-256 digest.
        if (revision == 5) {
            return k;
        }
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        int round = 0;
        byte[] e = new byte[0];
        // /R 6 runs at least 64 rounds, then keeps going while the last byte of the round's
        // ciphertext exceeds round - 32. e is only read once round reaches 64, so its empty
        // starting value is never indexed.
        while (round < 64 || (e[e.length - 1] & 255) > round - 32) {
            int unit = password.length + k.length + userData.length;
            byte[] k1 = new byte[unit * 64];
            for (int n = 0; n < 64; n++) {
                System.arraycopy(password, 0, k1, n * unit, password.length);
                System.arraycopy(k, 0, k1, n * unit + password.length, k.length);
                System.arraycopy(userData, 0, k1, n * unit + password.length + k.length, userData.length);
            }
            // The input is 64 copies of password, k and userData. It is encrypted with AES-128
            // keyed by the first 16 bytes of k, with the next 16 as IV; k is 32, 48 or 64 bytes
            // long, so both slices exist.
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            e = aes.doFinal(k1);
            int sum = 0;
            for (int n = 0; n < 16; n++) {
                sum += e[n] & 255;
            }
            // The sum of the first 16 ciphertext bytes, mod 3, picks SHA-256, SHA-384 or SHA-512
            // for the next k.
            k = MessageDigest.getInstance(new String[]{"SHA-256", "SHA-384", "SHA-512"}[sum % 3]).digest(e);
            round++;
        }
        // Only the first 32 bytes of the last k are returned.
        return Arrays.copyOf(k, 32);
    }

    /** decrypts a string or stream of object num */
    byte[] decrypt(byte[] data, int num, int gen, boolean stream) {
        // Streams and strings may use different methods; with no key, with NONE, or with null
        // data, the bytes come back untouched.
        int method = stream ? streamMethod : stringMethod;
        if (key == null || method == NONE || data == null) {
            return data;
        }
        try {
            if (method == RC4) {
                return rc4(objectKey(num, gen, false), data);
            }
            return aes(method == AES256 ? key : objectKey(num, gen, true), data);
        } catch (GeneralSecurityException e) {
            LogWriter.writeLog("Unable to decrypt object " + num + ": " + e.getMessage());
            return data;
        }
    }

    private byte[] objectKey(int num, int gen, boolean aes) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        // Adds the low three bytes of the object number and the low two of the generation, lowest
        // byte first.
        md5.update(new byte[]{(byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8)});
        if (aes) {
            // AES keys add a fixed four-byte suffix before hashing.
            md5.update(new byte[]{0x73, 0x41, 0x6C, 0x54});
        }
        // The key length is the file key length plus 5, capped at 16: a 5-byte key gives 10 and a
        // 16-byte key gives 16.
        return Arrays.copyOf(md5.digest(), Math.min(16, key.length + 5));
    }

    /** AES-CBC with the 16-byte IV in front of the data */
    private static byte[] aes(byte[] key, byte[] data) throws GeneralSecurityException {
        // Data that is not whole blocks is cut to the IV plus its complete blocks, so 40 bytes
        // become 32. Anything under 32 bytes has no full block after the IV and decrypts to empty.
        if (data.length < 32 || data.length % 16 != 0) {
            int blocks = Math.max(0, (data.length - 16) / 16);
            if (blocks == 0) {
                return new byte[0];
            }
            data = Arrays.copyOf(data, 16 + blocks * 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        try {
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (GeneralSecurityException e) {
            // bad padding: keep the blocks as they are
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The retry starts from the same IV and returns every decrypted byte, including the
            // trailing padding bytes.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        }
    }

    /**
     * The same call encrypts and decrypts, since it XORs the data with a keystream. key must have
     * at least one byte, and each call starts from a fresh state, so the rounds above never share
     * one.
     */
    static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int n = 0; n < 256; n++) {
            s[n] = n;
        }
        for (int n = 0, j = 0; n < 256; n++) {
            j = (j + s[n] + (key[n % key.length] & 255)) & 255;
            int t = s[n];
            s[n] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, x = 0, y = 0; n < data.length; n++) {
            x = (x + 1) & 255;
            y = (y + s[x]) & 255;
            int t = s[x];
            s[x] = s[y];
            s[y] = t;
            out[n] = (byte) (data[n] ^ s[(s[x] + s[y]) & 255]);
        }
        return out;
    }
}
