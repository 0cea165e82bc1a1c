// Stand-in for Forge's ForgeConfigSpec (the host is not served by a registry here).
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** A typed config: values defined through a {@link Builder}, filled from a TOML file by {@link #load}. */
public class ForgeConfigSpec {

    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Fills every value from {@code file}. A missing file is written with the defaults and their
     * comments; a missing value, one of the wrong type or out of its range takes its default and
     * the file is corrected.
     */
    public void load(Path file) throws java.io.IOException {
        Files.createDirectories(file.getParent());
        boolean exists = Files.isRegularFile(file);
        try (CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build()) {
            if (exists) {
                cfg.load();
            }
            boolean changed = !exists;
            for (ConfigValue<?> v : values) {
                Object raw = cfg.get(v.path);
                // An out-of-range number gets its default here, whereas Forge clamps it to the
                // nearer bound of its range.
                if (!v.accept(raw)) {
                    v.accept(v.defaultRaw());
                    cfg.set(v.path, v.defaultRaw());
                    changed = true;
                }
                cfg.setComment(v.path, v.comment);
            }
            if (changed) {
                cfg.save();
            }
        }
    }

    public static class Builder {

        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder push(String name) {
            current.add(name);
            return this;
        }

        /**
         * With nothing pushed, remove(-1) throws IndexOutOfBoundsException, whereas Forge throws
         * IllegalArgumentException when more levels are popped than were pushed.
         */
        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }

        /**
         * A name given to push or to a define method stays one key even if it holds dots, whereas
         * Forge splits a dotted name into nested levels.
         */
        private List<String> path(List<String> name) {
            List<String> p = new ArrayList<>(current);
            p.addAll(name);
            return p;
        }

        private String joinComment(String extra) {
            List<String> lines = new ArrayList<>(Arrays.asList(comment));
            if (extra != null) {
                lines.add(extra);
            }
            return lines.isEmpty() ? null : " " + String.join("\n ", lines);
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(path(List.of(name)), def, joinComment(null)));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V def) {
            return add(new EnumValue<>(path(List.of(name)), def, joinComment("Allowed Values: "
                    + String.join(", ", Arrays.stream(def.getDeclaringClass().getEnumConstants()).map(Enum::name).toList()))));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(path(List.of(name)), def, min, max, joinComment("Range: " + min + " ~ " + max)));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(path(List.of(name)), def, min, max, joinComment("Range: " + min + " ~ " + max)));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> name, Supplier<List<? extends T>> def,
                                                                      Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(name), def.get(), joinComment(null),
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator) ? List.copyOf(castList(l)) : null,
                    ArrayList::new));
        }

        @SuppressWarnings("unchecked")
        private static <T> List<T> castList(List<?> l) {
            return (List<T>) l;
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }
    }

    /** One setting; {@link #get()} fails until its config has been loaded, as in Forge. */
    public static class ConfigValue<T> implements Supplier<T> {

        private final List<String> path;
        private final T def;
        private final String comment;
        private final Function<Object, T> parse;
        private final Function<T, Object> toRaw;
        private volatile T value;
        private volatile boolean loaded;

        ConfigValue(List<String> path, T def, String comment, Function<Object, T> parse, Function<T, Object> toRaw) {
            this.path = path;
            this.def = def;
            this.comment = comment;
            this.parse = parse;
            this.toRaw = toRaw;
        }

        boolean accept(Object raw) {
            T v = raw == null ? null : parse.apply(raw);
            if (v == null) {
                return false;
            }
            value = v;
            loaded = true;
            return true;
        }

        Object defaultRaw() {
            return toRaw.apply(def);
        }

        @Override
        public T get() {
            if (!loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, o -> o instanceof Boolean b ? b : null, b -> b);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int def, int min, int max, String comment) {
            super(path, def, comment, o -> (o instanceof Integer || o instanceof Long)
                    && ((Number) o).longValue() >= min && ((Number) o).longValue() <= max ? ((Number) o).intValue() : null, i -> i);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, double min, double max, String comment) {
            super(path, def, comment, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max
                    ? n.doubleValue() : null, d -> d);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T def, String comment) {
            super(path, def, comment, o -> {
                for (T c : def.getDeclaringClass().getEnumConstants()) {
                    if (c.name().equalsIgnoreCase(String.valueOf(o).trim().toUpperCase(Locale.ROOT))) {
                        return c;
                    }
                }
                return null;
            }, Enum::name);
        }
    }
}
