// Stand-in for Mixin: only what Village Recruits calls.
package org.spongepowered.asm.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The mixin configs in use and the mixin classes they name. */
public final class Mixins {
    private static final Map<String, List<Object>> CONFIGS = new LinkedHashMap<>();

    private Mixins() {
    }

    /** Reads a mixin config (JSON: "package", "mixins") from the class path and loads its mixin classes; once per name. */
    public static synchronized void addConfiguration(String configFile) {
        if (CONFIGS.containsKey(configFile)) {
            return;
        }
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(configFile)) {
            if (in == null) {
                throw new IllegalStateException("No mixin config " + configFile);
            }
            JsonObject config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Object> mixins = new ArrayList<>();
            for (JsonElement name : config.getAsJsonArray("mixins")) {
                Class<?> type = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
                mixins.add(type.getDeclaredConstructor().newInstance());
            }
            CONFIGS.put(configFile, mixins);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load mixin config " + configFile, e);
        }
    }

    /** Stand-in only, in place of the transformer: a target method calls this at its head; it runs the
     *  {@code @Inject(at = @At("HEAD"))} handlers aimed at that method of the target's class with the method's
     *  arguments, and returns the CallbackInfo of the first that cancels (else one not cancelled). */
    public static CallbackInfo injectHead(Object target, String method, Object... args) {
        for (List<Object> mixins : CONFIGS.values()) {
            for (Object mixin : mixins) {
                if (Arrays.stream(mixin.getClass().getAnnotation(Mixin.class).value()).noneMatch(c -> c.isInstance(target))) {
                    continue;
                }
                for (Method handler : mixin.getClass().getDeclaredMethods()) {
                    Inject inject = handler.getAnnotation(Inject.class);
                    if (inject == null || !Arrays.asList(inject.method()).contains(method)
                            || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) {
                        continue;
                    }
                    CallbackInfo ci = new CallbackInfo(method, inject.cancellable());
                    Object[] withCi = Arrays.copyOf(args, args.length + 1);
                    withCi[args.length] = ci;
                    try {
                        handler.setAccessible(true);
                        handler.invoke(mixin, withCi);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    if (ci.isCancelled()) {
                        return ci;
                    }
                }
            }
        }
        return new CallbackInfo(method, false);
    }
}
