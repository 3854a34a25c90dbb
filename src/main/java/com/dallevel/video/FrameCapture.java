package com.dallevel.video;

import com.dallevel.CBD;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;

/**
 * Captures the Minecraft game frame for streaming.
 *
 * <p>Nothing is rendered here: once a frame is complete the already-rendered
 * main framebuffer is blitted (downscaled) into a smaller FBO, which is then
 * read back through pixel buffer objects so the GPU-to-CPU transfer is
 * asynchronous.</p>
 *
 * <p>Everything here must run on the render thread. The capture entry point
 * saves and restores the bound read/draw framebuffer.</p>
 */
public final class FrameCapture {

    /**
     * Pixels are tightly packed BGR rows, bottom-to-top already flipped by the blit, so the array
     * holds width * height * 3 bytes; ownership passes to whoever receives the frame.
     */
    public record CapturedFrame(byte[] pixels, int width, int height) {}

    /** Two PBOs let one fill while the other is mapped for reading. */
    private static final int PBO_COUNT = 2;
    /**
     * Must match the GL_BGR / GL_UNSIGNED_BYTE read format; changing one without the other
     * corrupts every frame.
     */
    private static final int BYTES_PER_PIXEL = 3;

    private static int downscaleFbo = 0;
    private static int downscaleTexture = 0;
    private static final int[] pixelBuffers = new int[PBO_COUNT];

    private static int width = 0;
    private static int height = 0;

    private static int bufferIndex = 0;
    /**
     * Marks a PBO that has a glReadPixels queued but not yet mapped, so an empty PBO is never read
     * on the first frame or after a resize.
     */
    private static final boolean[] pending = new boolean[PBO_COUNT];

    /** Reused frame buffers, so a high FPS does not churn the garbage collector. */
    private static final Deque<byte[]> BUFFER_POOL = new ArrayDeque<>();

    /**
     * Once set, capture stays off until the class is reloaded; release() does not clear it.
     */
    private static boolean unavailable;

    private FrameCapture() {}

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    /**
     * Blits the freshly rendered main framebuffer into a downscaled FBO and
     * starts reading that off into a PBO.
     *
     * @return a frame that finished transferring since the last call, or
     *         {@code null} while the pipeline is still filling up.
     */
    public static CapturedFrame captureAndCollect(int targetWidth, int targetHeight) {
        if (unavailable) return null;
        class_310 client = class_310.method_1551();
        class_276 main = client.method_1522();
        // field_1482 and field_1481 are used below as the source width and height of the blit, so
        // a zero-sized target would make an empty or invalid blit.
        if (main == null || main.field_1482 <= 0 || main.field_1481 <= 0) return null;

        try {
            // Saved before ensureResources, which binds framebuffer 0 when it rebuilds.
            int prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);

            if (!ensureResources(targetWidth, targetHeight)) {
                return null;
            }

            // The blit must come before issueRead, which reads from downscaleFbo; the read then
            // sees this frame's pixels.
            downscale(main);

            // Collect what was queued last frame before we overwrite the PBO.
            CapturedFrame finished = collectPreviousFrame();

            // Reads into pixelBuffers[bufferIndex], the PBO just emptied by collectPreviousFrame
            // when the pipeline is full.
            issueRead();

            // Restore the previous GL state so nothing downstream is surprised.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead);

            // Advancing after the read means the next call collects this frame, so output trails
            // the screen by one captured frame.
            bufferIndex = (bufferIndex + 1) % PBO_COUNT;
            return finished;
        } catch (Throwable t) {
            // An OpenGL failure here is treated as permanent - do not rethrow
            // into the render loop every frame.
            CBD.LOG.error("Frame capture failed and has been disabled for this session", t);
            // Set before release() so the early return at the top skips all GL work from now on.
            unavailable = true;
            release();
            return null;
        }
    }

    private static void downscale(class_276 main) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, downscaleFbo);
        // Swapping the source Y bounds flips the image, since GL rows start at the bottom while
        // the JPEG raster starts at the top. GL_LINEAR filters the downscale.
        GL30.glBlitFramebuffer(
            0, main.field_1481, main.field_1482, 0,   // source (flipped to upright)
            0, 0, width, height,                      // destination
            GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR);
    }

    private static void issueRead() {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, downscaleFbo);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffers[bufferIndex]);
        // Alignment 1 stops GL padding each row to 4 bytes; with width 638, 638 * 3 = 1914 is not
        // a multiple of 4 and rows would otherwise drift.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        // With a PBO bound the last argument is an offset, not a pointer -
        // the transfer completes asynchronously.
        GL11.glReadPixels(0, 0, width, height, GL12.GL_BGR, GL11.GL_UNSIGNED_BYTE, 0L);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        pending[bufferIndex] = true;
    }

    private static CapturedFrame collectPreviousFrame() {
        // With two PBOs the next index is also the one written on the previous call.
        int previous = (bufferIndex + 1) % PBO_COUNT;
        if (!pending[previous]) return null;
        // Cleared before mapping so a failed map drops that frame rather than retrying it forever.
        pending[previous] = false;

        // Width and height still match those used at read time, because ensureResources resets
        // pending whenever it changes them.
        int byteCount = width * height * BYTES_PER_PIXEL;
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffers[previous]);
        ByteBuffer mapped = GL30.glMapBufferRange(
            GL21.GL_PIXEL_PACK_BUFFER, 0L, byteCount, GL30.GL_MAP_READ_BIT);

        CapturedFrame frame = null;
        if (mapped != null) {
            byte[] copy = borrowBuffer(byteCount);
            mapped.get(copy, 0, byteCount);
            frame = new CapturedFrame(copy, width, height);
        }
        // Unmap runs even if mapping returned null, keeping the PBO usable for the next read.
        GL15.glUnmapBuffer(GL21.GL_PIXEL_PACK_BUFFER);
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);
        return frame;
    }

    private static boolean ensureResources(int targetWidth, int targetHeight) {
        // Rounds down to an even size of at least 2, e.g. 641 becomes 640 and 1 becomes 2.
        int w = Math.max(2, targetWidth) & ~1;
        int h = Math.max(2, targetHeight) & ~1;
        // Only a size change or a prior release rebuilds GL objects; otherwise this is a cheap
        // check every frame.
        if (w == width && h == height && downscaleFbo != 0) {
            return true;
        }
        // Frees the old objects and clears pending, so nothing queued at the old size is mapped
        // with the new byte count.
        release();
        width = w;
        height = h;

        downscaleTexture = GlStateManager._genTexture();
        GlStateManager._bindTexture(downscaleTexture);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        // Null data allocates storage without uploading pixels; the blit fills it.
        GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGB8, width, height, 0,
            GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, null);

        downscaleFbo = GlStateManager.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, downscaleFbo);
        GlStateManager._glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
            GL11.GL_TEXTURE_2D, downscaleTexture, 0);
        int status = GlStateManager.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // Unbinds so the game's own bindings are not left pointing at the capture FBO.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GlStateManager._bindTexture(0);

        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            CBD.LOG.error("CBD capture buffer is incomplete (status {}), streaming disabled", status);
            unavailable = true;
            release();
            return false;
        }

        int byteCount = width * height * BYTES_PER_PIXEL;
        for (int i = 0; i < PBO_COUNT; i++) {
            pixelBuffers[i] = GL15.glGenBuffers();
            GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, pixelBuffers[i]);
            GL15.glBufferData(GL21.GL_PIXEL_PACK_BUFFER, byteCount, GL15.GL_STREAM_READ);
            pending[i] = false;
        }
        GL15.glBindBuffer(GL21.GL_PIXEL_PACK_BUFFER, 0);

        // Pooled arrays of the old size no longer fit; borrowBuffer would discard them anyway. The
        // class lock is the one recycle holds on the encoder thread.
        synchronized (FrameCapture.class) {
            BUFFER_POOL.clear();
        }
        CBD.LOG.info("CBD streaming at {}x{}", width, height);
        return true;
    }

    /** Releases GL objects. Safe to call at any time on the render thread. */
    public static void release() {
        if (downscaleFbo != 0) {
            GlStateManager._glDeleteFramebuffers(downscaleFbo);
            downscaleFbo = 0;
        }
        if (downscaleTexture != 0) {
            GlStateManager._deleteTexture(downscaleTexture);
            downscaleTexture = 0;
        }
        for (int i = 0; i < PBO_COUNT; i++) {
            if (pixelBuffers[i] != 0) {
                GL15.glDeleteBuffers(pixelBuffers[i]);
                pixelBuffers[i] = 0;
            }
            pending[i] = false;
        }
        width = 0;
        height = 0;
        synchronized (FrameCapture.class) {
            BUFFER_POOL.clear();
        }
    }

    /**
     * Synchronized because recycle is called from the encoder thread while this runs on the render
     * thread.
     */
    private static synchronized byte[] borrowBuffer(int size) {
        byte[] buffer = BUFFER_POOL.pollLast();
        // A size mismatch means a leftover from before a resize, so it is dropped and a fresh
        // array allocated.
        if (buffer == null || buffer.length != size) {
            buffer = new byte[size];
        }
        return buffer;
    }

    /** Returns a frame buffer to the pool once it has been encoded. */
    public static synchronized void recycle(byte[] buffer) {
        // Holds at most 3 spare arrays; extra ones are left to the garbage collector.
        if (buffer != null && BUFFER_POOL.size() < 3) {
            BUFFER_POOL.addLast(buffer);
        }
    }
}
