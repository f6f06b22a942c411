/*
 * Computes SM3 digests with Bouncy Castle's SM3Digest. Strings are hashed over their UTF-8 bytes
 * and files are streamed from disk; both results come back as lower-case hex, while raw bytes can
 * be returned as Base64 instead. Every call builds its own digest object, so calls share no state.
 */
package kd.eafc.common.util.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * 国密SM3摘要
 */
public class SM3Util {

    /**
     * 字符串（UTF-8）的SM3摘要，十六进制小写
     */
    public static String hash(String content) {
        return Hex.encodeHexString(digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Delegates to hash unchanged, so both names give identical output for the same string.
     */
    public static String sm3Hash(String content) {
        return hash(content);
    }

    /**
     * 文件内容的SM3摘要，十六进制小写
     */
    public static String encryptFile(File file) {
        SM3Digest digest = new SM3Digest();
        byte[] buffer = new byte[8192];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int read;
            // Only the bytes actually read are fed in, so a short last chunk adds no stale bytes
            // left in the buffer from the previous pass.
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers have no checked exception to
            // declare.
            throw new UncheckedIOException(e);
        }
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return Hex.encodeHexString(result);
    }

    /**
     * 字节的SM3摘要，Base64编码
     */
    public static String doDigestToBase64Str(byte[] bytes) {
        return Base64.getEncoder().encodeToString(digest(bytes));
    }

    /**
     * Serves both hash and doDigestToBase64Str. SM3 output is 32 bytes, which becomes 64 hex
     * characters or 44 Base64 characters; a null array fails on bytes.length.
     */
    private static byte[] digest(byte[] bytes) {
        SM3Digest digest = new SM3Digest();
        digest.update(bytes, 0, bytes.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
