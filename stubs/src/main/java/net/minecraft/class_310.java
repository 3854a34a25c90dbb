// Stand-in for Minecraft 1.21.1's MinecraftClient (class_310): the client with its GLFW window, main
// framebuffer, input handlers, a small world with the player, and the game loop (20 ticks a second,
// frames drawn with scissored clears). Also the Mojang-named Minecraft, which it extends.
package net.minecraft;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.host.HostEvents;
import standin.mixin.Mixins;

/** The client. Public fields are the game state; the plain counters record what ticks did, for tests. */
public class class_310 extends Minecraft {
    private static final Logger LOG = LoggerFactory.getLogger("Minecraft");
    private static final long TICK_NANOS = 50_000_000L;
    private static final long FRAME_NANOS = 1_000_000_000L / 60;
    private static volatile class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690 = new class_315();
    public class_757 field_1773;
    public class_239 field_1765;
    public class_1297 field_1692;
    public class_312 field_1729;
    public class_309 field_1774;
    public class_327 field_1772;
    /** The chat HUD. */
    public class_338 chatHud;

    /** Effects of key bindings: clicks handled, the last hits, ticks mining, perspective 0..2. */
    public int attackCount, useCount, miningTicks, perspective, swapCount, pickCount, ticks, frames;
    public class_239 lastAttackHit, lastUseHit;

    private class_1041 window;
    private class_276 framebuffer;
    private Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean stopped;
    private long lastTick;
    private long fpsStart;
    private int fpsFrames;
    private int fps;

    protected class_310() {
    }

    /** getInstance: the running client, or a bare one (options only) when none was created. */
    public static class_310 method_1551() {
        class_310 c = instance;
        if (c == null) {
            synchronized (class_310.class) {
                if (instance == null) {
                    instance = new class_310();
                }
                c = instance;
            }
        }
        return c;
    }

    /** Creates the real client on this thread (which becomes the game thread) and makes it the instance. */
    public static class_310 create() {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start (no display?)");
        }
        class_310 c = new class_310();
        c.gameThread = Thread.currentThread();
        c.window = new class_1041(854, 480, "Minecraft 1.21.1");
        GL.createCapabilities();
        c.framebuffer = new class_276(c.window.method_4489(), c.window.method_4506());
        c.window.onResize = c::onResize;
        long handle = c.window.method_4490();
        c.field_1774 = new class_309(c);
        c.field_1774.setup(handle);
        c.field_1729 = new class_312(c);
        c.field_1729.setup(handle);
        c.field_1772 = new class_327();
        instance = c;
        c.chatHud = new class_338(c);
        c.field_1773 = new class_757(c);
        c.field_1687 = new class_638();
        c.field_1724 = new class_746(c.field_1687, new class_634(c));
        c.field_1729.lockCursor();
        c.lastTick = System.nanoTime();
        LOG.info("Client started: {}x{} window, GL {}", c.window.method_4480(), c.window.method_4507(),
                GL11.glGetString(GL11.GL_VERSION));
        return c;
    }

    /** getWindow (null on a bare client). */
    public class_1041 method_22683() {
        return window;
    }

    /** getFramebuffer: the main framebuffer. */
    public class_276 method_1522() {
        return framebuffer;
    }

    /** isWindowFocused. */
    public boolean method_1569() {
        return window != null && GLFW.glfwGetWindowAttrib(window.method_4490(), GLFW.GLFW_FOCUSED) != 0;
    }

    /** getCurrentFps: frames shown in the last whole second. */
    public int method_47599() {
        return fps;
    }

    /** setScreen: closes the old screen, opens and initialises the new one at the GUI size. */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null && old != screen) {
            old.removed();
        }
        field_1755 = screen;
        this.screen = screen;
        if (screen != null) {
            class_304.unpressAll();
            if (field_1729 != null) {
                field_1729.unlockCursor();
            }
            // Without a window, which happens only on such a bare client, the screen is
            // initialised at a fixed 320x240 GUI size.
            screen.init(this, window == null ? 320 : window.method_4486(), window == null ? 240 : window.method_4502());
        } else if (field_1729 != null) {
            field_1729.lockCursor();
        }
    }

    private void onResize() {
        field_1729.resync();
        if (framebuffer != null) {
            framebuffer.resize(window.method_4489(), window.method_4506());
        }
        if (field_1755 != null) {
            field_1755.init(this, window.method_4486(), window.method_4502());
        }
    }

    public boolean isOnGameThread() {
        return gameThread == null || Thread.currentThread() == gameThread;
    }

    /** Runs the task on the game thread at the next frame (directly on a bare client). */
    public void execute(Runnable task) {
        if (gameThread == null) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the task on the game thread and waits for its result. */
    public <T> T call(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        if (isOnGameThread()) {
            future.run();
        } else {
            tasks.add(future);
        }
        try {
            return future.get();
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw cause instanceof RuntimeException r ? r : new RuntimeException(cause);
        }
    }

    /** Runs frames (capped near 60 a second) until the window is closed; then shuts down. */
    public void runLoop() {
        try {
            while (window == null || !GLFW.glfwWindowShouldClose(window.method_4490())) {
                long start = System.nanoTime();
                method_1523(true);
                long wait = FRAME_NANOS - (System.nanoTime() - start);
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            shutdown();
        }
    }

    private void shutdown() {
        if (stopped) {
            return;
        }
        stopped = true;
        LOG.info("Stopping!");
        HostEvents.fire(HostEvents.STOPPING, this);
        if (window != null) {
            framebuffer.delete();
            window.destroy();
            GLFW.glfwTerminate();
        }
    }

    /** render ("runTick"): one pass of the game loop: events, tasks, due ticks, then a frame. */
    public void method_1523(boolean renderLevel) {
        if (window != null) {
            GLFW.glfwPollEvents();
        }
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        long now = System.nanoTime();
        if (now - lastTick > 10 * TICK_NANOS) {
            lastTick = now - TICK_NANOS;
        }
        while (now - lastTick >= TICK_NANOS) {
            lastTick += TICK_NANOS;
            tick();
        }
        if (window != null) {
            render(renderLevel, (now - lastTick) / (float) TICK_NANOS);
        }
        Mixins.inject(this, "net/minecraft/class_310", "method_1523(Z)V", "TAIL", renderLevel);
        HostEvents.fire(HostEvents.FRAME_END, this);
        frames++;
        fpsFrames++;
        if (now - fpsStart >= 1_000_000_000L) {
            fps = fpsFrames;
            fpsFrames = 0;
            fpsStart = now;
        }
    }

    /** One client tick: TICK_START, screen tick, crosshair pick, key bindings, player tick, TICK_END. */
    public void tick() {
        ticks++;
        HostEvents.fire(HostEvents.TICK_START, this);
        if (field_1755 != null) {
            field_1755.tick();
        }
        if (field_1773 != null) {
            field_1773.method_3190(1.0f);
        }
        if (field_1724 != null) {
            handleInput();
            field_1724.tick();
        }
        HostEvents.fire(HostEvents.TICK_END, this);
    }

    /**
     * Attack, use, pick and swap only count their clicks and record the crosshair hit; attack also
     * raises hurtCount on a targeted entity. Minecraft instead passes these clicks to its
     * interaction manager and network handler, which act on the world.
     */
    private void handleInput() {
        class_315 o = field_1690;
        while (o.field_1824.method_1436()) {
            perspective = (perspective + 1) % 3;
        }
        for (int i = 0; i < 9; i++) {
            while (o.hotbarKeys[i].method_1436()) {
                field_1724.method_31548().field_7545 = i;
            }
        }
        while (o.field_1831.method_1436()) {
            swapCount++;
        }
        while (o.field_1869.method_1436()) {
            field_1724.method_7290(false);
        }
        while (field_1755 == null && o.field_1822.method_1436()) {
            method_1507(new class_490(field_1724));
        }
        while (field_1755 == null && o.field_1890.method_1436()) {
            method_1507(new class_408(""));
        }
        while (field_1755 == null && o.commandKey.method_1436()) {
            method_1507(new class_408("/"));
        }
        if (field_1755 != null) {
            return;
        }
        while (o.field_1886.method_1436()) {
            attackCount++;
            lastAttackHit = field_1765;
            if (field_1765 instanceof class_3966 hit) {
                hit.method_17782().hurtCount++;
            }
        }
        while (o.field_1904.method_1436()) {
            useCount++;
            lastUseHit = field_1765;
        }
        while (o.field_1871.method_1436()) {
            pickCount++;
        }
        if (o.field_1886.isPressed() && field_1765 != null
                && field_1765.method_17783() == class_239.class_240.field_1332) {
            miningTicks++;
        }
    }

    private void render(boolean renderLevel, float tickDelta) {
        framebuffer.bind();
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glClearColor(0, 0, 0, 1);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        if (renderLevel && field_1724 != null) {
            field_1773.method_19418().update(field_1724);
            renderWorld();
        }
        class_332 ctx = new class_332(this);
        int mouseX = (int) (field_1729.field_1795 * window.method_4486() / Math.max(1, window.method_4480()));
        int mouseY = (int) (field_1729.field_1794 * window.method_4502() / Math.max(1, window.method_4507()));
        if (!field_1690.field_1842 && field_1724 != null) {
            renderHud(ctx);
            chatHud.method_1805(ctx, ticks, mouseX, mouseY, field_1755 instanceof class_408);
            for (var hud : HostEvents.HUD) {
                hud.accept(ctx, tickDelta);
            }
        }
        if (field_1755 != null) {
            field_1755.method_25394(ctx, mouseX, mouseY, tickDelta);
        }
        ctx.publish();
        framebuffer.blitToScreen(window.method_4489(), window.method_4506());
        GLFW.glfwSwapBuffers(window.method_4490());
    }

    /** Sky above a pitch-following horizon, ground with yaw-following stripes, a box per entity. */
    private void renderWorld() {
        int w = framebuffer.field_1482;
        int h = framebuffer.field_1481;
        class_4184 cam = field_1773.method_19418();
        double focal = h / 2.0 / Math.tan(Math.toRadians(35));
        double pitch = Math.clamp(cam.pitch, -89, 89);
        int horizon = (int) Math.clamp(h / 2.0 + focal * Math.tan(Math.toRadians(pitch)), 0, h);
        double hue = Math.sin(Math.toRadians(cam.yaw));
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        rect(0, horizon, w, h - horizon, 0.45f + 0.1f * (float) hue, 0.65f, 1.0f);
        rect(0, 0, w, horizon, 0.35f, 0.6f, 0.25f);
        for (int deg = 0; deg < 360; deg += 30) {
            double rel = Math.IEEEremainder(deg - cam.yaw, 360);
            if (Math.abs(rel) < 60) {
                rect((int) (w / 2.0 + focal * Math.tan(Math.toRadians(rel))) - 2, 0, 4, horizon, 0.25f, 0.45f, 0.18f);
            }
        }
        class_243 eye = cam.method_19326();
        Vector3f look = cam.method_19335();
        Vector3f up = cam.method_19336();
        Vector3f left = cam.method_35689();
        for (class_1297 e : field_1687.entities().stream()
                .sorted(Comparator.comparingDouble(e -> -e.pos().method_1025(eye))).toList()) {
            double dx = e.x - eye.x;
            double dy = e.y + e.height / 2 - eye.y;
            double dz = e.z - eye.z;
            double depth = dx * look.x + dy * look.y + dz * look.z;
            if (depth < 0.1) {
                continue;
            }
            double sx = w / 2.0 - focal * (dx * left.x + dy * left.y + dz * left.z) / depth;
            double sy = h / 2.0 + focal * (dx * up.x + dy * up.y + dz * up.z) / depth;
            double bw = focal * e.width / depth;
            double bh = focal * e.height / depth;
            boolean targeted = e == field_1692;
            rect((int) (sx - bw / 2), (int) (sy - bh / 2), (int) bw, (int) bh, 0.8f, targeted ? 0.8f : 0.3f, 0.2f);
        }
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** Clears a rectangle (GL pixels, origin bottom-left). */
    private static void rect(int x, int y, int w, int h, float r, float g, float b) {
        if (w > 0 && h > 0) {
            GL11.glScissor(x, y, w, h);
            GL11.glClearColor(r, g, b, 1);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        }
    }

    /** Crosshair and hotbar (182x22 GUI pixels, centred at the bottom, selected slot outlined). */
    private void renderHud(class_332 ctx) {
        int gw = window.method_4486();
        int gh = window.method_4502();
        if (field_1755 == null) {
            ctx.method_25294(gw / 2 - 4, gh / 2, gw / 2 + 5, gh / 2 + 1, 0xFFFFFFFF);
            ctx.method_25294(gw / 2, gh / 2 - 4, gw / 2 + 1, gh / 2 + 5, 0xFFFFFFFF);
        }
        int left = gw / 2 - 91;
        int top = gh - 22;
        ctx.method_25294(left, top, left + 182, gh, 0xFF202020);
        int selected = field_1724.method_31548().field_7545;
        for (int i = 0; i < 9; i++) {
            int x = left + 1 + i * 20;
            if (i == selected) {
                ctx.method_25294(x - 1, top, x + 21, gh, 0xFFF0F0F0);
            }
            ctx.method_25294(x + 2, top + 3, x + 18, top + 19, 0xFF8B8B8B);
        }
    }
}
