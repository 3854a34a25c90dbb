// Stand-in for Minecraft 1.21.1's Window (class_1041): a real GLFW window with an OpenGL 3.2 core
// context, its sizes, GUI scale and fullscreen toggle.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.system.MemoryUtil;

/** The game window. Sizes are refreshed from GLFW on every change. */
public class class_1041 {
    private final long handle;
    private boolean fullscreen;
    private int windowWidth;
    private int windowHeight;
    private int framebufferWidth;
    private int framebufferHeight;
    private final int[] windowed = new int[4];
    /** Called after the framebuffer size changed. */
    public Runnable onResize = () -> { };

    /** Creates the window and makes its context current on this thread (GLFW must be initialised). */
    public class_1041(int width, int height, String title) {
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) {
            throw new IllegalStateException("Could not create the GLFW window");
        }
        GLFW.glfwMakeContextCurrent(handle);
        // The swap interval is fixed at 0 here; the game sets it from the VSync option.
        GLFW.glfwSwapInterval(0);
        GLFW.glfwSetFramebufferSizeCallback(handle, (w, fw, fh) -> refresh());
        GLFW.glfwSetWindowSizeCallback(handle, (w, ww, wh) -> refresh());
        refresh();
    }

    /** Re-reads the sizes from GLFW; runs onResize when the framebuffer size changed. */
    public void refresh() {
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetWindowSize(handle, w, h);
        windowWidth = w[0];
        windowHeight = h[0];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        boolean changed = w[0] != framebufferWidth || h[0] != framebufferHeight;
        framebufferWidth = w[0];
        framebufferHeight = h[0];
        if (changed && framebufferWidth > 0 && framebufferHeight > 0) {
            onResize.run();
        }
    }

    public long method_4490() {
        return handle;
    }

    public boolean method_4498() {
        return fullscreen;
    }

    /** toggleFullscreen: onto the primary monitor at its video mode, or back to the saved windowed bounds. */
    public void method_4500() {
        if (!fullscreen) {
            long monitor = GLFW.glfwGetPrimaryMonitor();
            GLFWVidMode mode = monitor == MemoryUtil.NULL ? null : GLFW.glfwGetVideoMode(monitor);
            if (mode == null) {
                return;
            }
            int[] x = new int[1];
            int[] y = new int[1];
            GLFW.glfwGetWindowPos(handle, x, y);
            windowed[0] = x[0];
            windowed[1] = y[0];
            windowed[2] = windowWidth;
            windowed[3] = windowHeight;
            GLFW.glfwSetWindowMonitor(handle, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
        } else {
            GLFW.glfwSetWindowMonitor(handle, MemoryUtil.NULL, windowed[0], windowed[1], windowed[2], windowed[3],
                    GLFW.GLFW_DONT_CARE);
        }
        fullscreen = !fullscreen;
        refresh();
    }

    /** setWindowedSize. */
    public void method_36813(int width, int height) {
        GLFW.glfwSetWindowSize(handle, width, height);
        refresh();
    }

    /** Framebuffer width / height in pixels. */
    public int method_4489() {
        return framebufferWidth;
    }

    public int method_4506() {
        return framebufferHeight;
    }

    /** Window width / height in screen coordinates. */
    public int method_4480() {
        return windowWidth;
    }

    public int method_4507() {
        return windowHeight;
    }

    /** Largest whole scale that keeps the GUI at least 320x240. */
    public int getScaleFactor() {
        // Like the game's GUI Scale option: 0 (auto) takes the largest scale that fits.
        int limit = Integer.getInteger("standin.guiScale", 0);
        int scale = 1;
        // There is no step to an even scale for the Unicode font option here, unlike the game.
        while ((limit == 0 || scale < limit) && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    /** Scaled (GUI) width / height. */
    public int method_4486() {
        int s = getScaleFactor();
        return (framebufferWidth + s - 1) / s;
    }

    public int method_4502() {
        int s = getScaleFactor();
        return (framebufferHeight + s - 1) / s;
    }

    public void destroy() {
        org.lwjgl.glfw.Callbacks.glfwFreeCallbacks(handle);
        GLFW.glfwDestroyWindow(handle);
    }
}
