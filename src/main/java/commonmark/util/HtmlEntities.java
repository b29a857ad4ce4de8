/*
 * Replaces one HTML character reference with its text, using a table of named references read once
 * from a classpath properties file when the class loads.
 */
package commonmark.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class HtmlEntities {
    private static final Map<String, String> entities = loadEntities();

    public static String unescape(String text) {
        String content;
        // Only text that starts with & and ends with ; is decoded; anything else, or an unknown
        // name, comes back unchanged.
        if (text.startsWith("&") && text.endsWith(";") && (content = text.substring(1, text.length() - 1)) != null) {
            if (!content.startsWith("#")) {
                String named = entities.get(content);
                if (named != null) {
                    return named;
                }
            } else {
                int radix = 10;
                String number = content.substring(1);
                // Example: &#65; parses 65 in base 10, and &#x41; drops the x and parses 41 in
                // base 16; both give A.
                if (number.startsWith("x") || number.startsWith("X")) {
                    radix = 16;
                    number = number.substring(1);
                }
                try {
                    int ch = Integer.parseInt(number, radix);
                    if (ch == 0) {
                        return "\ufffd";
                    }
                    return new String(Character.toChars(ch));
                } catch (IllegalArgumentException e) {
                    return "\ufffd";
                }
            }
        }
        return text;
    }

    private static Map<String, String> loadEntities() {
        Map<String, String> result = new HashMap<>();
        InputStream stream = HtmlEntities.class.getResourceAsStream("/org/commonmark/internal/util/entities.properties");
        Charset charset = StandardCharsets.UTF_8;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.length() != 0) {
                    int j = line.indexOf("=");
                    // Each non-empty line is split at its first =, so a value may itself contain
                    // =.
                    result.put(line.substring(0, j), line.substring(j + 1));
                }
            }
        } catch (IOException e) {
            // Thrown during static initialisation, so it reaches the first user of the class as
            // ExceptionInInitializerError.
            throw new IllegalStateException("Failed reading data for HTML named character references", e);
        }
        result.put("NewLine", "\n");
        return result;
    }
}
