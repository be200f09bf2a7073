/*
 * Static helpers for checking and reading public content: validation that throws IOException,
 * lowercase hex SHA-256, strict UTF-8 decoding, size-capped stream reads, directory fsync, and
 * file verification against an expected size and digest. The verification path re-runs a caller's
 * check before the file is opened and after each chunk it reads, so a long hash can be stopped.
 */
package com.soltelix.metin2.progressive;

import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Pattern;

final class PublicContentIO {
    /**
     * 16 GiB, that is 17,179,869,184 bytes; the L on the first factor keeps the product from
     * overflowing int arithmetic.
     */
    static final long MAX_OBJECT = 16L * 1024 * 1024 * 1024;
    /**
     * Exactly 64 lowercase hex digits, the form hex produces for a SHA-256 digest, so uppercase
     * digests are rejected.
     */
    private static final Pattern SHA_NAME = Pattern.compile("[a-f0-9]{64}");

    private PublicContentIO() {
    }

    static void require(boolean condition, String message) throws IOException {
        if (!condition) {
            throw new IOException(message);
        }
    }

    static String sha(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static void startupTiming(String name, long start) {
        Log.i("SoltelixPublicTiming", name + "_ms="
                + (SystemClock.elapsedRealtime() - start));
    }

    static String hex(byte[] bytes) {
        char[] encoded = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            encoded[i * 2] = "0123456789abcdef".charAt(value >>> 4);
            encoded[i * 2 + 1] = "0123456789abcdef".charAt(value & 15);
        }
        return new String(encoded);
    }

    static void hashName(String name) throws IOException {
        require(name != null && SHA_NAME.matcher(name).matches(), "Invalid content SHA-256");
    }

    static String relative(String name) throws IOException {
        require(name != null && !name.isEmpty() && name.length() <= 4096
                        && name.getBytes(StandardCharsets.UTF_8).length <= 4096
                        && !name.startsWith("/") && !name.contains("\\") && !name.contains(":"),
                "Invalid relative content path");
        // The -1 limit keeps trailing empty strings, so "a/", "a//b" and "a/../b" all fail on some
        // component.
        for (String component : name.split("/", -1)) {
            require(!component.isEmpty() && !component.equals(".") && !component.equals(".."),
                    "Invalid path component");
        }
        for (int i = 0; i < name.length(); i++) {
            require(!Character.isISOControl(name.charAt(i)), "Control character in path");
        }
        return name;
    }

    static byte[] bounded(InputStream input, int limit) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            while (true) {
                int length = input.read(buffer);
                if (length == -1) {
                    break;
                }
                // A zero-length read is rejected because this loop would otherwise spin without
                // making progress.
                require(length > 0, "Non-progressing stream");
                // Comparing against limit minus the bytes held avoids overflowing a sum; with
                // limit 10 and 8 bytes held, a 3-byte read fails since 3 > 2.
                require(length <= limit - output.size(), "Content size limit exceeded");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    /**
     * O_NOFOLLOW makes the open fail if the last path component is a symlink. The fstat check then
     * requires a directory owned by this app's uid before fsync flushes its entries. The
     * descriptor is closed in finally even when the check throws.
     */
    static void syncDirectory(File directory) throws Exception {
        FileDescriptor descriptor = Os.open(
                directory.getAbsolutePath(),
                OsConstants.O_RDONLY | OsConstants.O_NOFOLLOW,
                0);
        try {
            StructStat status = Os.fstat(descriptor);
            require((status.st_mode & OsConstants.S_IFMT)
                            == OsConstants.S_IFDIR
                    && status.st_uid == android.os.Process.myUid(),
                    "Private directory descriptor required");
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    /**
     * Unlike new String(data, UTF_8), which substitutes replacement characters, this decoder
     * throws CharacterCodingException on malformed input.
     */
    static String utf8(byte[] data) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
    }

    interface Check {
        void run() throws IOException;
    }

    static boolean verified(File file, long expectedSize, String expectedSha256) throws Exception {
        return verified(file, expectedSize, expectedSha256, () -> {
        });
    }

    /**
     * The size is checked first, so a wrong-length file is never read. Any exception from check
     * aborts the hash. The final comparison is an exact string compare, so expectedSha256 must be
     * lowercase hex to match.
     */
    static boolean verified(File file, long expectedSize, String expectedSha256, Check check)
            throws Exception {
        check.run();
        if (!file.isFile() || file.length() != expectedSize) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 18];
            for (int length; (length = input.read(buffer)) != -1; ) {
                check.run();
                digest.update(buffer, 0, length);
            }
        }
        return hex(digest.digest()).equals(expectedSha256);
    }
}
