package com.google.vr.sdk.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Small working replacement for Google VR's surround renderer, which no registry here serves.
 * It takes 16-bit interleaved first-order Ambisonics (channels W Y Z X), turns the sound field by
 * the head's yaw and decodes every whole block of framesPerBuffer frames to 16-bit stereo.
 */
public class GvrAudioSurround {
    private final int inputChannels;
    private final int blockBytes;
    private final byte[] input;
    private int inputSize = 0;
    private byte[] output = new byte[0];
    private int outputSize = 0;
    private float yaw = 0;

    public GvrAudioSurround(int surroundFormat, int sampleRate, int inputChannels, int framesPerBuffer) {
        this.inputChannels = inputChannels;
        blockBytes = framesPerBuffer * inputChannels * 2;
        input = new byte[blockBytes * 4];
    }

    /** Room, in bytes, for input that does not yet make a whole block. */
    public synchronized int getAvailableInputSize() {
        return input.length - inputSize;
    }

    public synchronized void addInput(ByteBuffer buffer, int offset, int size) {
        ByteBuffer in = buffer.duplicate();
        in.clear();
        in.position(offset);
        in.get(input, inputSize, size);
        inputSize += size;
        int done = 0;
        for (; inputSize - done >= blockBytes; done += blockBytes) {
            decodeBlock(done);
        }
        System.arraycopy(input, done, input, 0, inputSize - done);
        inputSize -= done;
    }

    /** Writes up to size bytes of stereo output at offset and returns how many it wrote. */
    public synchronized int getOutput(ByteBuffer buffer, int offset, int size) {
        int n = Math.min(size, outputSize);
        ByteBuffer out = buffer.duplicate();
        out.clear();
        out.position(offset);
        out.put(output, 0, n);
        System.arraycopy(output, n, output, 0, outputSize - n);
        outputSize -= n;
        return n;
    }

    public synchronized void updateNativeOrientation(float w, float x, float y, float z) {
        yaw = (float) Math.atan2(2 * (w * y + x * z), 1 - 2 * (x * x + y * y));
    }

    public synchronized void flush() {
        inputSize = 0;
        outputSize = 0;
    }

    public synchronized void release() {
        flush();
    }

    private void decodeBlock(int from) {
        ByteBuffer in = ByteBuffer.wrap(input, from, blockBytes).order(ByteOrder.nativeOrder());
        int frames = blockBytes / (inputChannels * 2);
        output = Arrays.copyOf(output, Math.max(output.length, outputSize + frames * 4));
        ByteBuffer out = ByteBuffer.wrap(output, outputSize, frames * 4).order(ByteOrder.nativeOrder());
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        for (int i = 0; i < frames; i++) {
            int base = from + i * inputChannels * 2;
            double w = in.getShort(base), y = in.getShort(base + 2), x = in.getShort(base + 6);
            // the field turns against the head: a source at the head's new front reads as front
            double turnedY = y * cos - x * sin;
            out.putShort(clip((w + turnedY) / 2));
            out.putShort(clip((w - turnedY) / 2));
        }
        outputSize += frames * 4;
    }

    private static short clip(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }
}
