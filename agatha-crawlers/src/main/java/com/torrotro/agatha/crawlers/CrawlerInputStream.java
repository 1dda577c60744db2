/*
 * Joins a JSON prefix and a reader's text into one UTF-8 byte stream, converting the reader in
 * chunks. Only read() is overridden, so bulk reads go through InputStream's default loop one byte
 * at a time.
 */
package com.torrotro.agatha.crawlers;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 bytes of a JSON text followed by a reader's content, read from the reader only as
 * they are pulled.
 */
public class CrawlerInputStream extends InputStream {

    private final Reader reader;
    private final char[] chars = new char[8192];
    private byte[] bytes;
    private int position;

    public CrawlerInputStream(String json, Reader reader) {
        this.reader = reader;
        this.bytes = json.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int read() throws IOException {
        while (position == bytes.length) {
            // Reads at most 8191 chars so the slot at index count stays free for the low surrogate
            // appended below; a read of 0 chars just loops again.
            int count = reader.read(chars, 0, chars.length - 1);
            if (count < 0) {
                return -1;
            }
            // A surrogate pair is encoded whole, so it must not be split between two reads.
            if (count > 0 && Character.isHighSurrogate(chars[count - 1])) {
                int low = reader.read();
                if (low >= 0) {
                    chars[count++] = (char) low;
                }
            }
            bytes = new String(chars, 0, count).getBytes(StandardCharsets.UTF_8);
            position = 0;
        }
        // Masks the signed byte to 0..255 so no data byte looks like the end-of-stream -1; byte
        // 0xF0 returns 240, not -16.
        return bytes[position++] & 0xFF;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
