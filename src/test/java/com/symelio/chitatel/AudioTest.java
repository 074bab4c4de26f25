package com.symelio.chitatel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AudioTest {

    private static short[] tone(int rate, int channels, double seconds) {
        short[] s = new short[(int) (rate * seconds) * channels];
        for (int i = 0; i < s.length; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate));
        return s;
    }

    /** Walks the MP3 frames (MPEG-2 layer III at 22050 Hz) and returns how many there are. */
    private static int frames(byte[] mp3, int kbps, boolean mono) {
        int[] rates = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int pos = 0, n = 0;
        while (pos < mp3.length) {
            if ((mp3[pos] & 0xFF) != 0xFF || (mp3[pos + 1] & 0xFE) != 0xF2) fail("no frame sync at " + pos);
            int bitrate = rates[(mp3[pos + 2] & 0xFF) >> 4];
            assertEquals(kbps, bitrate);
            assertEquals(mono, (mp3[pos + 3] & 0xC0) == 0xC0);
            pos += 72000 * bitrate / 22050 + ((mp3[pos + 2] >> 1) & 1);
            n++;
        }
        assertEquals(mp3.length, pos);
        return n;
    }

    @Test
    public void encodesMonoAndStereoAtTheGivenBitrate() throws Exception {
        for (int channels = 1; channels <= 2; channels++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Mp3Encoder enc = new Mp3Encoder(64, out);
            enc.writePcm(tone(22050, channels, 1), channels, 22050);
            assertEquals(1.0, enc.durationSeconds(), 0.001);
            enc.finish();
            assertEquals(out.size(), enc.bytesSoFar());
            // A second of 576-sample frames, and the encoder's delay.
            int n = frames(out.toByteArray(), 64, channels == 1);
            if (n < 38 || n > 42) fail(n + " frames");
        }
    }

    @Test
    public void partsMakeOneStreamAndNothingFedWritesNothing() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Mp3Encoder enc = new Mp3Encoder(32, out);
        short[] t = tone(22050, 1, 1);
        for (int i = 0; i < 4; i++) {
            short[] part = new short[t.length / 4];
            System.arraycopy(t, i * part.length, part, 0, part.length);
            enc.writePcm(part, 1, 22050);
            assertEquals(out.size(), enc.bytesSoFar());
        }
        assertEquals(1.0, enc.durationSeconds(), 0.001);
        enc.finish();
        frames(out.toByteArray(), 32, true);

        ByteArrayOutputStream none = new ByteArrayOutputStream();
        Mp3Encoder empty = new Mp3Encoder(128, none);
        empty.finish();
        assertEquals(0, none.size());
        assertEquals(0.0, empty.durationSeconds(), 0);
    }

    private static byte[] wav(int rate, int channels, short... samples) {
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length + 10).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(0).put("WAVE".getBytes());
        b.put("LIST".getBytes()).putInt(1).put((byte) 0).put((byte) 0); // odd chunk, padded
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * 2 * channels).putShort((short) (2 * channels)).putShort((short) 16);
        b.put("data".getBytes()).putInt(2 * samples.length);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    @Test
    public void wavHeaderRawPcmAndRefusedFormats() throws Exception {
        WavReader.WavData w = WavReader.read(wav(16000, 2, (short) 1, (short) -2, (short) 300, (short) -32768), 22050);
        assertEquals(16000, w.sampleRate);
        assertEquals(2, w.channels);
        assertArrayEquals(new short[]{1, -2, 300, -32768}, w.pcm);

        WavReader.WavData raw = WavReader.read(new byte[]{1, 0, -1, -1, 0, 1, 2, 0, 3, 0, 4, 0}, 24000);
        assertEquals(24000, raw.sampleRate);
        assertEquals(1, raw.channels);
        assertArrayEquals(new short[]{1, -1, 256, 2, 3, 4}, raw.pcm);

        byte[] id3 = "ID3\u0003\u0000\u0000\u0000\u0000\u0000\u0010abcdef".getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = {(byte) 0xFF, (byte) 0xF3, 0x64, (byte) 0xC4, 0, 0, 0, 0, 0, 0, 0, 0};
        for (byte[] mp3 : new byte[][]{id3, frame}) {
            try {
                WavReader.read(mp3, 22050);
                fail("MP3 read as PCM");
            } catch (Exception e) {
                assertEquals("Движок выдаёт MP3 — формат не поддерживается", e.getMessage());
            }
        }
        try {
            WavReader.read("OggS\u0000\u0002abcdefgh".getBytes(StandardCharsets.ISO_8859_1), 22050);
            fail("OGG read as PCM");
        } catch (Exception e) {
            assertEquals("Движок выдаёт OGG — формат не поддерживается", e.getMessage());
        }
    }
}
