// Stand-in for Minecraft 1.21.1's GlStateManager (com.mojang.blaze3d.platform): the static GL
// wrappers the mod's FrameCapture calls, passing straight through to LWJGL.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Thin pass-through to OpenGL; call on the render thread with a current context. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static int glGenFramebuffers() {
        return GL30.glGenFramebuffers();
    }

    public static void _glFramebufferTexture2D(int target, int attachment, int texTarget, int texture, int level) {
        GL30.glFramebufferTexture2D(target, attachment, texTarget, texture, level);
    }

    public static int glCheckFramebufferStatus(int target) {
        return GL30.glCheckFramebufferStatus(target);
    }

    public static void _glDeleteFramebuffers(int framebuffer) {
        GL30.glDeleteFramebuffers(framebuffer);
    }

    public static int _genTexture() {
        return GL11.glGenTextures();
    }

    /**
     * This binds on every call. Minecraft's GlStateManager remembers the texture bound on each
     * unit and skips a bind of the one already bound; this stub does not.
     */
    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _texParameter(int target, int name, int value) {
        GL11.glTexParameteri(target, name, value);
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, IntBuffer pixels) {
        GL11.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
    }

    public static void _deleteTexture(int texture) {
        GL11.glDeleteTextures(texture);
    }
}
