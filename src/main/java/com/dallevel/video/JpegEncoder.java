package com.dallevel.video;

import com.dallevel.CBD;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Encodes captured frames to JPEG off the render thread.
 *
 * <p>Only one frame is kept in flight: if a new frame arrives while the
 * encoder is still busy, the older one is simply discarded instead of letting
 * a backlog build up.</p>
 *
 * <p>Frames arrive as BGR because that is what the pixel buffer holds, and the
 * raster presents them in that order - no per-pixel channel swapping is needed.</p>
 */
public final class JpegEncoder {

    /**
     * Implementations run on the encoder thread, not the render thread.
     */
    public interface Sink {
        /** Called on the encoder thread with ready-to-send JPEG bytes. */
        void onEncoded(byte[] jpeg, int width, int height);
    }

    private static final Object LOCK = new Object();
    private static Thread worker;
    private static volatile boolean running;

    /**
     * Guarded by LOCK; at most one frame waits here, and its pixels are owned by the encoder until
     * recycled.
     */
    private static FrameCapture.CapturedFrame queued;
    private static volatile int quality = 62;
    private static Sink sink;
    private static volatile double averageEncodeMillis;

    private JpegEncoder() {}

    public static void start(Sink target) {
        synchronized (LOCK) {
            // A second start while running keeps the first sink.
            if (running) return;
            sink = target;
            running = true;
            worker = new Thread(JpegEncoder::runLoop, "CBD-encoder");
            worker.setDaemon(true);
            worker.setPriority(Thread.NORM_PRIORITY - 1);
            worker.start();
        }
    }

    public static void stop() {
        Thread stopping;
        synchronized (LOCK) {
            running = false;
            if (queued != null) {
                FrameCapture.recycle(queued.pixels());
                queued = null;
            }
            LOCK.notifyAll();
            // The worker notices running == false within its 200 ms wait or after its current frame
            // and then disposes the writer itself.
            stopping = worker;
            worker = null;
        }
        // Joined outside the lock, which the worker needs to finish. A start right after this
        // cannot meet the old worker still looping, so only one encoder ever runs.
        if (stopping != null) {
            try {
                stopping.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void setQuality(int value) {
        // Keeps quality in 10..95, giving ImageIO a value of 0.10 to 0.95.
        quality = Math.clamp(value, 10, 95);
    }

    /** Running average of how long one frame took to encode, in milliseconds. */
    public static double averageEncodeMillis() {
        return averageEncodeMillis;
    }

    /** Whether the encoder can accept a new frame right now. */
    public static boolean isIdle() {
        synchronized (LOCK) {
            return queued == null;
        }
    }

    /**
     * Queues a frame for encoding. If one is already waiting, it is dropped.
     * Ownership of the pixel buffer transfers to the encoder.
     */
    public static void submit(FrameCapture.CapturedFrame frame) {
        if (frame == null) return;
        synchronized (LOCK) {
            // Frames handed in after stop are returned to the pool so their arrays are not lost.
            if (!running) {
                FrameCapture.recycle(frame.pixels());
                return;
            }
            if (queued != null) {
                // The superseded frame is recycled here since nobody else still references it.
                FrameCapture.recycle(queued.pixels());
            }
            queued = frame;
            LOCK.notifyAll();
        }
    }

    private static void runLoop() {
        ImageWriter writer = createWriter();
        if (writer == null) {
            CBD.LOG.error("No JPEG encoder available in this JVM - CBD cannot stream video");
            running = false;
            return;
        }
        ImageWriteParam params = writer.getDefaultWriteParam();
        params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(256 * 1024);

        while (running) {
            FrameCapture.CapturedFrame frame;
            synchronized (LOCK) {
                while (running && queued == null) {
                    try {
                        // The timeout bounds how long a stop can go unnoticed even if a notify is
                        // missed.
                        LOCK.wait(200L);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        running = false;
                    }
                }
                frame = queued;
                queued = null;
            }
            if (!running || frame == null) continue;

            long started = System.nanoTime();
            try {
                // Read every frame so quality changes from the render thread take effect on the
                // next encode.
                params.setCompressionQuality(quality / 100f);
                buffer.reset();
                BufferedImage image = wrap(frame);
                try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(buffer)) {
                    writer.setOutput(out);
                    writer.write(null, new IIOImage(image, null, null), params);
                }
                Sink target = sink;
                if (target != null) {
                    // toByteArray copies, so the sink may keep the array while buffer is reset for
                    // the next frame.
                    target.onEncoded(buffer.toByteArray(), frame.width(), frame.height());
                }
            } catch (IOException | RuntimeException e) {
                CBD.LOG.error("Failed to encode a frame", e);
            } finally {
                // Recycled after encoding, including on failure, because wrap shares the pixel
                // array rather than copying it.
                FrameCapture.recycle(frame.pixels());
            }

            double elapsed = (System.nanoTime() - started) / 1_000_000.0;
            // Exponential average weighting the newest frame 10%; the first sample seeds it, e.g.
            // 20 ms then 30 ms gives 21 ms.
            averageEncodeMillis = averageEncodeMillis == 0
                ? elapsed
                : averageEncodeMillis * 0.9 + elapsed * 0.1;
        }
        writer.dispose();
    }

    /**
     * Zero-copy view of the pixel buffer as an image. The pixels are already in
     * BGR order, so the raster's band offsets map them to RGB without a
     * conversion pass.
     */
    private static BufferedImage wrap(FrameCapture.CapturedFrame frame) {
        DataBuffer bytes = new DataBufferByte(frame.pixels(), frame.pixels().length);
        WritableRaster raster = Raster.createInterleavedRaster(
            bytes, frame.width(), frame.height(), frame.width() * 3, 3, new int[] {2, 1, 0}, null);
        ColorModel model = new ComponentColorModel(
            ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        return new BufferedImage(model, raster, false, null);
    }

    private static ImageWriter createWriter() {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        return writers.hasNext() ? writers.next() : null;
    }
}
