/*
 * Encodes a run of RGB pictures as H.264 and muxes them into an MP4 file as one video track with a
 * millisecond timescale. For each frame, encodeNativeFrame converts the picture to the encoder's
 * colour space and encodes it. It then moves the frame's SPS and PPS into spsList and ppsList and
 * appends the frame as a key frame at frameNo × delay. finish must follow the last frame: it
 * builds the sample entry from the parameter sets taken from that frame, writes the header and
 * closes the file.
 */
package com.zentenia.app_photoeditor;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes RGB pictures as H.264 in an MP4 file (org.jcodec 0.1.9), each frame lasting delayMs.
 * The video takes the size of the pictures it is given; width, height and frameCount describe the burst
 * the pictures come from and are not needed by the encoder.
 */
public class SequenceEncoder {
    private final SeekableByteChannel ch;
    private final MP4Muxer muxer;
    private final FramesMP4MuxerTrack outTrack;
    private final H264Encoder encoder = new H264Encoder();
    private final Transform transform;
    private final ArrayList<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
    private final ArrayList<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();
    private final int delay;
    private Picture toEncode;
    private ByteBuffer out;
    /**
     * Counts the frames written so far. With a delayMs of 100, the third frame (frameNo 2) starts
     * at 200 ms and lasts 100 ms.
     */
    private int frameNo;

    public SequenceEncoder(File file, int width, int height, int frameCount, int delayMs) throws IOException {
        ch = NIOUtils.writableFileChannel(file);
        muxer = new MP4Muxer(ch, Brand.MP4);
        // time in milliseconds
        outTrack = muxer.addTrack(TrackType.VIDEO, 1000);
        transform = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);
        delay = delayMs;
    }

    public void encodeNativeFrame(Picture pic) throws IOException {
        // The buffers are allocated once, from the first picture's size, and reused for every
        // later frame.
        if (toEncode == null) {
            toEncode = Picture.create(pic.getWidth(), pic.getHeight(), encoder.getSupportedColorSpaces()[0]);
            // Allows 6 bytes per pixel for the encoded frame, so a 320×240 picture gets 460,800
            // bytes.
            out = ByteBuffer.allocate(pic.getWidth() * pic.getHeight() * 6);
        }
        transform.transform(pic, toEncode);
        // clear resets the position and limit, so the encoder writes from the start of the reused
        // buffer.
        out.clear();
        ByteBuffer result = encoder.encodeFrame(toEncode, out);
        spsList.clear();
        ppsList.clear();
        // wipePS moves the parameter sets out of the frame into the lists. The lists are cleared
        // first, so they hold only this frame's sets.
        H264Utils.wipePS(result, spsList, ppsList);
        // Converts the frame's start codes into the length prefixes that MP4 samples carry.
        H264Utils.encodeMOVPacket(result);
        outTrack.addFrame(new MP4Packet(result, (long) frameNo * delay, 1000, delay, frameNo, true, null,
                (long) frameNo * delay, 0));
        frameNo++;
    }

    public void finish() throws IOException {
        // 4 is the byte size of the NAL length prefix in each sample.
        outTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));
        muxer.writeHeader();
        NIOUtils.closeQuietly(ch);
    }
}
