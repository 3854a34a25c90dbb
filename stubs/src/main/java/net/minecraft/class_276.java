// Stand-in for Minecraft 1.21.1's Framebuffer/RenderTarget (class_276): the main framebuffer as a
// real GL framebuffer object with a colour texture and a depth renderbuffer.
package net.minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** A GL FBO: field_1476 its id, field_1482 x field_1481 its size in pixels. */
public class class_276 {
    public int field_1476;
    public int field_1482;
    public int field_1481;
    private int colorTexture;
    private int depthBuffer;

    public class_276(int width, int height) {
        resize(width, height);
    }

    /** (Re)allocates the attachments at the new size. */
    public void resize(int width, int height) {
        delete();
        field_1482 = Math.max(1, width);
        field_1481 = Math.max(1, height);
        colorTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, colorTexture);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, field_1482, field_1481, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        depthBuffer = GL30.glGenRenderbuffers();
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthBuffer);
        GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH_COMPONENT24, field_1482, field_1481);
        GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);
        field_1476 = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTexture, 0);
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER, depthBuffer);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Main framebuffer incomplete: " + status);
        }
    }

    /** Binds it for drawing and reading, viewport covering it. */
    public void bind() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, field_1476);
        // Minecraft's Framebuffer keeps texture and viewport sizes apart; here field_1482 x
        // field_1481 serve as both.
        GL11.glViewport(0, 0, field_1482, field_1481);
    }

    /** Copies it onto the window's default framebuffer. */
    public void blitToScreen(int width, int height) {
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, field_1476);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, field_1482, field_1481, 0, 0, width, height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public void delete() {
        GL30.glDeleteFramebuffers(field_1476);
        GL11.glDeleteTextures(colorTexture);
        GL30.glDeleteRenderbuffers(depthBuffer);
        field_1476 = 0;
    }
}
