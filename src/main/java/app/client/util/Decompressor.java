/*
 * The layer every .bin image passes through before Image.createImage. The original layer is not
 * known; this project's .bin images hold a plain PNG, so the bytes are handed on unchanged.
 */
package app.client.util;

public final class Decompressor {

    public static byte[] decompress(byte[] data) {
        return data;
    }
}
