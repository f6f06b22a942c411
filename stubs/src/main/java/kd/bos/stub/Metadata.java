// The platform stand-in's one reader of the designer metadata under src/main/resources (see README).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads UTF-8 properties files from the class path: find gives null when absent, load throws
 * instead; list splits a comma-separated value, and newInstance calls a named class's no-argument
 * constructor.
 */
public final class Metadata {

    private Metadata() {
    }

    /** The metadata file at this class-path location, or null when there is none. */
    public static Properties find(String path) {
        try (InputStream in = Metadata.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return props;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The metadata file at this class-path location; a missing one is refused with what it is. */
    public static Properties load(String path, String what) {
        Properties props = find(path);
        if (props == null) {
            throw new IllegalArgumentException(what + " not found: " + path);
        }
        return props;
    }

    /** The comma-separated values of a key, trimmed, blanks left out. */
    public static List<String> list(Properties props, String key) {
        List<String> values = new ArrayList<>();
        for (String value : props.getProperty(key, "").split(",")) {
            if (!value.isBlank()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /** A new instance of a plug-in class the metadata names. */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
