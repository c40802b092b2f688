// Stand-in for Forge: only what Village Recruits calls.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/** Config values by dotted path with defaults, comments and ranges: defaults until loaded, then the corrected file's values. */
public class ForgeConfigSpec {

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = Map.copyOf(sectionComments);
        for (ConfigValue<?> v : this.values) {
            v.spec = this;
        }
    }

    /** Corrects {@code config} against this spec, then serves every value from it. */
    public void setConfig(CommentedConfig config) {
        // The corrected config is not written to disk here; Forge saves a file-backed config
        // straight away once it had to be corrected.
        correct(config);
        this.config = config;
        for (ConfigValue<?> v : values) {
            v.read(config);
        }
    }

    /** Rewrites {@code config} in spec order with comments (invalid values defaulted, unknown dropped); returns how many were defaulted. */
    public int correct(CommentedConfig config) {
        CommentedConfig old = CommentedConfig.copy(config);
        config.clear();
        config.clearComments();
        int fixed = 0;
        for (ConfigValue<?> v : values) {
            if (!v.copyValid(old, config)) {
                fixed++;
            }
        }
        sectionComments.forEach(config::setComment);
        return fixed;
    }

    /** Writes the loaded config back to its file, if it came from one. */
    public void save() {
        if (config instanceof FileConfig file) {
            file.save();
        }
    }

    /** Forgets the loaded config: every value answers its default again. */
    public void reset() {
        config = null;
        for (ConfigValue<?> v : values) {
            v.value = null;
        }
    }

    /** The spec's values, each at its path. */
    public UnmodifiableConfig getValues() {
        Config all = Config.inMemory();
        for (ConfigValue<?> v : values) {
            all.set(v.getPath(), v);
        }
        return all.unmodifiable();
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> section = new ArrayList<>();
        private String comment;

        /** Comment for the next value or section. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            section.addAll(split(path));
            if (comment != null) {
                sectionComments.put(List.copyOf(section), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            // Popping more sections than were pushed throws IllegalStateException here; Forge
            // throws IllegalArgumentException.
            if (count > section.size()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            for (int i = 0; i < count; i++) {
                section.remove(section.size() - 1);
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue, takeComment()));
        }

        public ForgeConfigSpec build() {
            if (!section.isEmpty()) {
                throw new IllegalStateException("Missing pop() for section " + section);
            }
            return new ForgeConfigSpec(values, sectionComments);
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(section);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> added = value;
            String key = String.join(".", added.path);
            if (values.stream().anyMatch(v -> v.path.equals(added.path))) {
                throw new IllegalArgumentException("Config key defined twice: " + key);
            }
            if (!added.defaultValid()) {
                throw new IllegalArgumentException("Default out of range: " + key);
            }
            values.add(added);
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ForgeConfigSpec spec;
        private T value; // null = the default

        private ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        @Override
        public T get() {
            // Before a config is loaded this answers the default; Forge throws
            // IllegalStateException when a value is read before its config is loaded.
            return value != null ? value : defaultValue;
        }

        /** Changes the value in memory and in the loaded config (written by the next save). */
        public void set(T newValue) {
            value = newValue;
            // With no spec or no loaded config the new value is kept only in memory; Forge throws
            // when no config is assigned.
            if (spec != null && spec.config != null) {
                spec.config.set(path, toConfig(newValue));
            }
        }

        public void save() {
            spec.save();
        }

        /** A value read from a config as this value's type, or null when it is not valid here. */
        abstract T convert(Object raw);

        /** A value as written to a config. */
        Object toConfig(T v) {
            return v;
        }

        /** Extra comment lines: the range or allowed values. */
        String hint() {
            return null;
        }

        private boolean defaultValid() {
            return convert(toConfig(defaultValue)) != null;
        }

        private void read(UnmodifiableConfig config) {
            value = convert(config.get(path));
        }

        /** Puts this value's entry from {@code from}, or its default, into {@code into}. */
        private boolean copyValid(UnmodifiableConfig from, CommentedConfig into) {
            T valid = convert(rawAt(from));
            into.set(path, toConfig(valid != null ? valid : defaultValue));
            String hint = hint();
            String lines = comment == null ? hint : hint == null ? comment : comment + "\n" + hint;
            if (lines != null) {
                into.setComment(path, lines);
            }
            return valid != null;
        }

        private Object rawAt(UnmodifiableConfig from) {
            try {
                return from.get(path);
            } catch (ClassCastException e) {
                return null; // a plain value where a section should be
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        private BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        private IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            Long n = whole(raw);
            return n != null && n >= min && n <= max ? n.intValue() : null;
        }

        @Override
        String hint() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        private DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            // NaN fails both comparisons
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null;
        }

        @Override
        String hint() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        private EnumValue(List<String> path, E defaultValue, String comment) {
            super(path, defaultValue, comment);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        E convert(Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            for (E e : type.getEnumConstants()) {
                if (raw instanceof String s && e.name().equalsIgnoreCase(s)) {
                    return e;
                }
            }
            return null;
        }

        /** Enums are stored by name. */
        @Override
        Object toConfig(E v) {
            return v.name();
        }

        @Override
        String hint() {
            return "Allowed values: " + Arrays.stream(type.getEnumConstants())
                    .map(Enum::name).collect(Collectors.joining(", "));
        }
    }

    /** A whole number read from a config (5 and 5.0 both count), or null. */
    private static Long whole(Object raw) {
        if (raw instanceof Integer || raw instanceof Long) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof Number n && n.doubleValue() == Math.floor(n.doubleValue())
                && Math.abs(n.doubleValue()) < 1e18) {
            return n.longValue();
        }
        return null;
    }
}
