// Stand-in for Forge's ForgeConfigSpec: list settings kept in a TOML file, read and written with night-config.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LogManager.getLogger();

    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    /**
     * Ties the spec to its file, writing every default and comment there when the file is missing.
     */
    public void bind(Path file) {
        this.file = file;
        // An existing file is left untouched here; Forge instead checks a loaded file against the
        // spec, corrects it and saves the result.
        if (Files.exists(file)) return;
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        values.forEach(value -> config.set(value.path, value.defaultValue));
        comments.forEach(config::setComment);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> elementValidator;
        private ForgeConfigSpec spec;

        private ConfigValue(List<String> path, T defaultValue, Predicate<Object> elementValidator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.elementValidator = elementValidator;
        }

        /**
         * The list as the file holds it now, less the elements the validator refuses; the default
         * where the file holds no list there.
         */
        @SuppressWarnings("unchecked")
        public T get() {
            Object read;
            try {
                // The file is parsed anew on every get, so edits show without a reload; Forge's
                // ConfigValue.get returns a cached value until the config is reloaded.
                read = TomlFormat.instance().createParser().parse(spec.file, FileNotFoundAction.READ_NOTHING).get(path);
            } catch (ParsingException e) {
                throw new IllegalStateException("Cannot read config file " + spec.file + ": " + e.getMessage(), e);
            }
            if (!(read instanceof List<?> list)) return defaultValue;
            List<Object> kept = new ArrayList<>();
            for (Object element : list) {
                if (elementValidator.test(element)) {
                    kept.add(element);
                } else {
                    LOGGER.warn("Invalid entry {} in {} of {} left out", element, String.join(".", path), spec.file);
                }
            }
            return (T) kept;
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private String comment;

        /** The comment goes to the next section pushed or value defined. */
        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            takeComment(path);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            List<String> valuePath = new ArrayList<>(path);
            valuePath.add(name);
            takeComment(valuePath);
            ConfigValue<List<? extends T>> value = new ConfigValue<>(List.copyOf(valuePath), defaultValue, elementValidator);
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values, comments);
            values.forEach(value -> value.spec = spec);
            return spec;
        }

        private void takeComment(List<String> at) {
            if (comment != null) comments.put(List.copyOf(at), comment);
            comment = null;
        }
    }
}
