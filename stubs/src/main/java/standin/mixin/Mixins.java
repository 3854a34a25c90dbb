// Stand-in for the Mixin runtime (SpongePowered Mixin as Fabric and NeoForge ship it): instead of weaving bytecode,
// stand-in game classes call inject(...) at their injection points and the registered @Inject handlers run there.
package standin.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The {@code @Inject} handlers of the registered mixin configs, indexed by target (resolved through the config's
 * refmap) and injection point. Mixins left out of every config never run. Accessor/invoker mixins need nothing
 * here: the stand-in targets implement those interfaces.
 */
public final class Mixins {

    private static final Set<String> CONFIGS = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private record Handler(Object mixin, Method method, boolean cancellable) {}

    private Mixins() {}

    /** Reads a mixin config (e.g. "cbd.mixins.json") and its refmap from the classpath and indexes its injectors. */
    public static synchronized void register(String configResource) {
        if (!CONFIGS.add(configResource)) {
            return;
        }
        JsonObject config = read(configResource);
        JsonObject mappings = config.has("refmap") ? read(config.get("refmap").getAsString()).getAsJsonObject("mappings")
                : null;
        int count = 0;
        for (String key : new String[] {"mixins", "client"}) {
            for (JsonElement name : config.has(key) ? config.getAsJsonArray(key) : List.<JsonElement>of()) {
                String className = config.get("package").getAsString() + "." + name.getAsString();
                JsonObject refs = mappings == null ? null : mappings.getAsJsonObject(className.replace('.', '/'));
                count += index(className, refs == null ? new JsonObject() : refs);
            }
        }
        LoggerFactory.getLogger("Minecraft").info("Mixin config {} registered ({} injectors)", configResource, count);
    }

    /**
     * Runs the handlers registered for {@code owner} (internal name) + {@code member} (name and descriptor) at
     * {@code at} ("HEAD", "TAIL", "RETURN") with the target's arguments; returns their shared CallbackInfo.
     * Handlers stop once it is cancelled.
     */
    public static CallbackInfo inject(Object self, String owner, String member, String at, Object... args) {
        List<Handler> handlers = HANDLERS.getOrDefault(owner + "." + member + "@" + at, List.of());
        int paren = member.indexOf('(');
        CallbackInfo ci = new CallbackInfo(paren < 0 ? member : member.substring(0, paren),
                handlers.stream().anyMatch(Handler::cancellable));
        Object[] full = java.util.Arrays.copyOf(args, args.length + 1);
        full[args.length] = ci;
        // Handlers run in registration order; Mixin priority is not consulted.
        for (Handler h : handlers) {
            try {
                h.method().invoke(h.mixin(), full);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException re) {
                    throw re;
                }
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ci.isCancelled()) {
                break;
            }
        }
        return ci;
    }

    private static int index(String className, JsonObject refs) {
        try {
            Class<?> type = Class.forName(className);
            int count = 0;
            Object instance = null;
            for (Method m : type.isInterface() ? new Method[0] : type.getDeclaredMethods()) {
                Inject inject = m.getAnnotation(Inject.class);
                if (inject == null) {
                    continue;
                }
                if (instance == null && !Modifier.isStatic(m.getModifiers())) {
                    var ctor = type.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    // One shared instance of the mixin class gets every call, so this in a handler
                    // is not the target object, unlike Mixin, which merges handlers into the
                    // target.
                    instance = ctor.newInstance();
                }
                m.setAccessible(true);
                for (String selector : inject.method()) {
                    String target = refs.has(selector) ? refs.get(selector).getAsString() : selector;
                    int semi = target.indexOf(';');
                    if (!target.startsWith("L") || semi < 0) {
                        throw new IllegalStateException("No refmap entry for " + className + " " + selector);
                    }
                    // Only the At value is used; Mixin's ordinal, shift and target settings are
                    // ignored here.
                    for (At at : inject.at()) {
                        HANDLERS.computeIfAbsent(target.substring(1, semi) + "." + target.substring(semi + 1) + "@"
                                + at.value(), k -> new CopyOnWriteArrayList<>())
                                .add(new Handler(instance, m, inject.cancellable()));
                        count++;
                    }
                }
            }
            return count;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load mixin " + className, e);
        }
    }

    private static JsonObject read(String resource) {
        var in = Mixins.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Not on the classpath: " + resource);
        }
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
