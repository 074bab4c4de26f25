/*
 * Turns a byte array into 16-bit PCM samples with a sample rate and channel count. read skips an
 * optional three-byte UTF-8 BOM, rejects Ogg and MP3 signatures, and treats any other input
 * without a RIFF or RF64 tag as raw 16-bit mono. For RIFF or RF64 input it walks the chunk list.
 * It takes channels, rate and bit depth from "fmt " and a copy of "data", then converts the
 * samples with toShort. tag, le32 and le16 read the header fields, which are little-endian.
 */
package com.symelio.chitatel;

/**
 * Читает WAV (PCM 8/16/24/32 бит) → short[]; MP3/OGG — не наш формат, честно падаем.
 * Без заголовка RIFF данные считаются сырым 16-битным моно PCM.
 * Заголовок RIFF: 'RIFF' <size> 'WAVE' 'fmt ' <size> ... 'data' <size> байты.
 */
public final class WavReader {

    public static class WavData {
        public short[] pcm;
        public int sampleRate;
        public int channels;
    }

    private WavReader() {}

    /**
     * Headerless input is given 22050 Hz.
     */
    public static WavData read(byte[] b) throws Exception {
        return read(b, 22050);
    }

    public static WavData read(byte[] b, int fallbackRate) throws Exception {
        if (b.length < 12) throw new Exception("Слишком короткий файл (" + b.length + " байт)");
        int o = 0;
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) o = 3;

        if (tag(b, o, "RIFF") == null && tag(b, o, "RF64") == null) {
            if (tag(b, o, "OggS") != null)
                throw new Exception("Движок выдаёт OGG — формат не поддерживается");
            // An ID3 tag marks MP3, and so does an MPEG frame sync: a 0xFF byte followed by a byte
            // whose top three bits are set.
            if (tag(b, o, "ID3") != null || (b.length > o + 1 && (b[o] & 0xFF) == 0xFF && (b[o + 1] & 0xE0) == 0xE0))
                throw new Exception("Движок выдаёт MP3 — формат не поддерживается");
            WavData raw = new WavData();
            raw.sampleRate = fallbackRate > 0 ? fallbackRate : 22050;
            raw.channels = 1;
            raw.pcm = toShort(b, 16, 1);
            return raw;
        }

        // Steps over the 12-byte header: the RIFF tag, a 4-byte size and the form type, which is
        // not compared with anything.
        int p = o + 12;
        int bits = 16, channels = 1, sampleRate = 0;
        byte[] data = null;
        // Runs only while a full 8-byte chunk header (id plus size) fits in the array.
        while (p + 8 <= b.length) {
            String id = tag(b, p, null);
            int size = le32(b, p + 4);
            if (id == null) break;
            int avail = b.length - p - 8;
            // A size read as negative (top bit set) or one running past the array is clamped to
            // the bytes left, so a truncated file still yields its partial data.
            if (size < 0 || size > avail) size = avail;
            if (id.equals("fmt ")) {
                if (size >= 16) {
                    // формат аудио (p + 8) не проверяется
                    channels = le16(b, p + 10);
                    sampleRate = le32(b, p + 12);
                    bits = le16(b, p + 22);
                }
            } else if (id.equals("data")) {
                data = new byte[size];
                System.arraycopy(b, p + 8, data, 0, size);
            }
            // Odd sizes take one pad byte; a size of 7 advances p by 8 + 7 + 1 = 16.
            p += 8 + size + (size & 1); // пад до чётного
        }
        if (data == null || data.length == 0) throw new Exception("Нет аудиоданных");
        if (channels < 1) channels = 1;
        // A rate below 8000 falls back to 22050. This includes the 0 left when no usable fmt chunk
        // was found.
        if (sampleRate < 8000) sampleRate = 22050;

        WavData r = new WavData();
        r.channels = channels;
        r.sampleRate = sampleRate;
        r.pcm = toShort(data, bits, channels);
        return r;
    }

    /**
     * Channels stay interleaved as in the input, and integer division drops a trailing partial
     * sample.
     */
    private static short[] toShort(byte[] data, int bits, int channels) {
        if (bits == 8) {
            short[] s = new short[data.length];
            for (int i = 0; i < data.length; i++)
                s[i] = (short) (((data[i] & 0xFF) - 128) << 8);
            return s;
        }
        if (bits == 24) {
            int n = data.length / 3;
            short[] s = new short[n];
            for (int i = 0; i < n; i++) {
                int o = i * 3;
                // старший байт со знаком, берём верхние 16 бит
                int v = (data[o] & 0xFF) | ((data[o + 1] & 0xFF) << 8)
                        | (data[o + 2] << 16);
                // The unmasked top byte sign-extends. Bytes 00 00 80 give 0xFF800000, and shifting
                // right by 8 leaves -32768.
                s[i] = (short) (v >> 8);
            }
            return s;
        }
        if (bits == 32) {
            int n = data.length / 4;
            short[] s = new short[n];
            for (int i = 0; i < n; i++) {
                int o = i * 4;
                int v = (data[o] & 0xFF) | ((data[o + 1] & 0xFF) << 8)
                        | ((data[o + 2] & 0xFF) << 16) | ((data[o + 3] & 0xFF) << 24);
                // Keeps the upper 16 bits of each 32-bit integer sample.
                s[i] = (short) (v >> 16);
            }
            return s;
        }
        // 16-bit signed (по умолчанию)
        int n = data.length / 2;
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            int o = i * 2;
            int v = (data[o] & 0xFF) | ((data[o + 1] & 0xFF) << 8);
            s[i] = (short) v;
        }
        return s;
    }

    private static String tag(byte[] b, int o, String expect) {
        if (o + 4 > b.length) return null;
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) sb.append((char) (b[o + i] & 0xFF));
        String s = sb.toString();
        // Compares only a prefix, so the three-letter "ID3" can match. A null expect returns
        // whatever four characters are there.
        if (expect != null && !s.startsWith(expect)) return null;
        return s;
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8)
                | ((b[o + 2] & 0xFF) << 16) | ((b[o + 3] & 0xFF) << 24);
    }

    private static int le16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }
}
