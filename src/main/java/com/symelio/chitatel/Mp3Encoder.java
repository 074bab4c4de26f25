package com.symelio.chitatel;

import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * PCM → MP3 (LAME, постоянный битрейт) в поток. Частоту и число каналов задаёт первый
 * writePcm; поток остаётся открытым — его закрывает вызывающий.
 */
public class Mp3Encoder {
    private final int bitrate;
    private final OutputStream out;
    private LameEncoder lame;
    private byte[] mp3Buf;
    private int channels;
    private int sampleRate;
    private long frames;       // сэмплов на канал подано
    private long bytes;        // байт MP3 записано

    public Mp3Encoder(int bitrateKbps, OutputStream out) {
        this.bitrate = bitrateKbps;
        this.out = out;
    }

    /** Чередующиеся 16-битные сэмплы; готовые кадры MP3 сразу пишутся в поток. */
    public void writePcm(short[] pcm, int channels, int sampleRate) throws IOException {
        if (lame == null) {
            this.channels = Math.max(1, channels);
            this.sampleRate = sampleRate;
            lame = new LameEncoder(new AudioFormat(sampleRate, 16, this.channels, true, false), bitrate,
                    this.channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                    LameEncoder.QUALITY_MIDDLE, false);
            mp3Buf = new byte[lame.getMP3BufferSize()];
        }
        byte[] le = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            le[2 * i] = (byte) pcm[i];
            le[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        int step = lame.getPCMBufferSize();
        for (int off = 0; off < le.length; off += step) {
            write(lame.encodeBuffer(le, off, Math.min(step, le.length - off), mp3Buf));
        }
        frames += pcm.length / this.channels;
    }

    /** Дописывает последние кадры. Без поданного звука ничего не пишет. */
    public void finish() throws IOException {
        if (lame == null) return;
        write(lame.encodeFinish(mp3Buf));
        lame.close();
        lame = null;
        out.flush();
    }

    public double durationSeconds() {
        return sampleRate > 0 ? (double) frames / sampleRate : 0;
    }

    public long bytesSoFar() {
        return bytes;
    }

    private void write(int n) throws IOException {
        if (n <= 0) return;
        out.write(mp3Buf, 0, n);
        bytes += n;
    }
}
