/*
 * Guesses the charset of a zip's entry names by reading the stream once from its start, with no
 * use of the central directory. getEncode walks the local headers with readFully, readInt and
 * skipFully, tests each name with isUtf8 and isAscii, and hands entries of unknown size to
 * skipDeflated. The first name that settles the question ends the walk, and a stream that ends
 * early or holds an entry it cannot pass falls back to UTF-8. The stream must be positioned at the
 * zip's first byte.
 */
package com.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class EncodeUtil {

    /**
     * The charset of the entry names of the zip read from in: "GBK" as soon as a name is no valid
     * UTF-8, "UTF-8" as soon as a name is flagged UTF-8 or holds valid non-ASCII UTF-8, and
     * "UTF-8" for a zip of plain ASCII names. The local headers are walked; data whose size only
     * follows it (a data descriptor) is inflated to find its end. The stream is closed when
     * isClose is set.
     */
    public static String getEncode(BufferedInputStream in, boolean isClose) throws IOException {
        try {
            // 30 bytes is the fixed part of a zip local file header; the name and extra field
            // follow it.
            byte[] header = new byte[30];
            while (readFully(in, header)) {
                if (readInt(header, 0, 4) != 0x04034b50) {
                    break; // no more local file headers (central directory reached)
                }
                // These offsets are the zip local header's flags, compression method, compressed
                // size and name and extra lengths, all read little-endian.
                int flags = readInt(header, 6, 2);
                int method = readInt(header, 8, 2);
                // The mask keeps sizes above 2 GiB positive instead of letting them turn negative
                // as an int.
                long compressedSize = readInt(header, 18, 4) & 0xffffffffL;
                int nameLength = readInt(header, 26, 2);
                int extraLength = readInt(header, 28, 2);
                byte[] name = new byte[nameLength];
                if (!readFully(in, name)) {
                    break;
                }
                // Bit 11 of the flags declares UTF-8 names, which settles the answer without
                // looking at the bytes.
                if ((flags & 0x800) != 0) {
                    return "UTF-8";
                }
                // Invalid UTF-8 is tested before non-ASCII, so an ASCII name, which is also valid
                // UTF-8, falls through to the next entry.
                if (!isUtf8(name)) {
                    return "GBK";
                }
                if (!isAscii(name)) {
                    return "UTF-8";
                }
                skipFully(in, extraLength);
                // Without bit 3 the header's compressed size is exact and the data can be skipped.
                // With it, only deflate (method 8) carries its own end marker.
                if ((flags & 0x8) == 0) {
                    skipFully(in, compressedSize);
                } else if (method != 8 || !skipDeflated(in)) {
                    break; // a stored entry's end cannot be found without its size
                }
            }
            return "UTF-8";
        } finally {
            if (isClose) {
                in.close();
            }
        }
    }

    /**
     * Reads past one deflated entry and its data descriptor. The BufferedInputStream's mark hands
     * back the bytes the inflater did not use.
     */
    private static boolean skipDeflated(BufferedInputStream in) throws IOException {
        // true selects raw deflate with no zlib header, the form zip entries use.
        Inflater inflater = new Inflater(true);
        byte[] buffer = new byte[8192];
        byte[] out = new byte[8192];
        try {
            while (!inflater.finished()) {
                // The mark lets the stream be rewound to the start of this chunk once the inflater
                // reports the end.
                in.mark(buffer.length);
                int len = in.read(buffer);
                if (len < 0) {
                    return false;
                }
                inflater.setInput(buffer, 0, len);
                while (!inflater.finished() && !inflater.needsInput()) {
                    // A zero-byte inflate while a dictionary is needed would loop forever, so the
                    // entry is given up.
                    if (inflater.inflate(out) == 0 && inflater.needsDictionary()) {
                        return false;
                    }
                }
                if (inflater.finished()) {
                    // E.g. a read of 8192 bytes with 100 left unused: reset and then skip 8092
                    // leaves the stream on the first descriptor byte.
                    in.reset();
                    skipFully(in, len - inflater.getRemaining());
                }
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        } finally {
            inflater.end();
        }
        // Data descriptor: an optional signature, then crc, compressed and uncompressed size.
        byte[] word = new byte[4];
        if (!readFully(in, word)) {
            return false;
        }
        // With the signature, 12 bytes remain (crc and two 4-byte sizes). Without it, the word
        // just read was the crc, so 8 remain.
        skipFully(in, readInt(word, 0, 4) == 0x08074b50 ? 12 : 8);
        return true;
    }

    private static boolean readFully(BufferedInputStream in, byte[] buffer) throws IOException {
        int off = 0;
        while (off < buffer.length) {
            int len = in.read(buffer, off, buffer.length - off);
            if (len < 0) {
                return false;
            }
            off += len;
        }
        return true;
    }

    private static void skipFully(BufferedInputStream in, long count) throws IOException {
        while (count > 0) {
            // skip may return 0 before the end. Reading one byte tells a stall from the end of the
            // stream and still makes progress.
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /** Little-endian value of length bytes at offset. */
    private static int readInt(byte[] b, int offset, int length) {
        int value = 0;
        // Bytes are folded from the highest offset down; e.g. bytes 50 4b 03 04 give 0x04034b50.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    private static boolean isAscii(byte[] b) {
        for (byte c : b) {
            if ((c & 0x80) != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isUtf8(byte[] b) {
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xff;
            int follow;
            if (c < 0x80) {
                follow = 0;
            } else if (c >= 0xc2 && c <= 0xdf) {
                follow = 1;
            } else if (c >= 0xe0 && c <= 0xef) {
                follow = 2;
            } else if (c >= 0xf0 && c <= 0xf4) {
                follow = 3;
            } else {
                return false;
            }
            // A sequence cut off by the end of the name fails here; e.g. a lone 0xe4 at the last
            // index still needs two more bytes.
            if (i + follow >= b.length) {
                return false;
            }
            for (int j = 1; j <= follow; j++) {
                // Each continuation byte must have the form 10xxxxxx.
                if ((b[i + j] & 0xc0) != 0x80) {
                    return false;
                }
            }
            i += follow + 1;
        }
        return true;
    }
}
