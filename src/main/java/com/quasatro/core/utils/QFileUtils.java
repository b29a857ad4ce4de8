/*
 * Static helpers for turning strings into URIs, percent-encoding text, telling local file URIs
 * from others and reading questionnaires from streams. URI strings pass through regularizeUri
 * before parsing, which escapes spaces, vertical bars and newlines that URI.create would reject.
 * Reading takes text from a StreamReader, optionally decrypts it with a password and vector, and
 * parses the JSON into a Questionnaire. The class holds no state and cannot be instantiated.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.StreamReader;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import app.util2.StringUtils;

public class QFileUtils {
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final int NOT_CALCULATED = -2;
    private static final int NOT_FOUND = -1;
    private static final String NOT_HIERARCHICAL = "This isn't a hierarchical URI.";
    /**
     * {@code char} array of hexadecimal values.
     */
    private static final char[] HEX_DIGITS =
            "0123456789ABCDEF".toCharArray();

    public static URI createURI(String uri) {

        // Strings still malformed after escaping make URI.create throw IllegalArgumentException.
        return URI.create(regularizeUri(uri));
    }

    public static String getFileName(URI uri) {
        return new File(uri.getPath()).getName();
    }

    public static Questionnaire readQuestionnaireStream(InputStream stream, StreamReader reader) {
        return QuestionnaireUtils.JSONReader.questionnaireFromJSONObject(reader.readStream(stream));
    }

    /**
     * URI-encodes the specified string.
     */
    public static String uriEncode(String id) {

        return uriEncode(id, null);
    }

    public static URI createURI(String host, String fragment) {
        // A null or empty fragment parses the host as given, without the escaping applied below.
        if (fragment == null || fragment.length() == 0)
            return URI.create(host);

        String uri = host + "#" + fragment;

        try {
            // URLEncoder writes spaces as "+", so those become "%20", and encoded slashes are
            // restored: fragment "a b/c" becomes "a+b%2Fc" and then "a%20b/c".
            uri = (host.replace(" ", "%20").replace("|", "%7C").replace("\n", "%0A")) + "#"
                    + URLEncoder.encode(fragment, "UTF-8").replace("+", "%20").replaceAll("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the unescaped host#fragment string built above is parsed instead.
            e.printStackTrace();
        }


        return URI.create(uri);
    }

    public static String getFileName(String uriString) {

        return QFileUtils.getFileName(QFileUtils.createURI(uriString));
    }

    /**
     * URI-encodes the specified string.
     *
     * @param string the {@code String} to encode.
     * @param chars  a {@code String} containing all characters that must not be
     *               encoded.
     */
    public static String uriEncode(String string, String chars) {

        if (string == null) {
            return null;
        } else {
            // The builder is created only at the first character needing escape, so a string with
            // nothing to encode comes back as the same instance.
            StringBuilder sb = null;
            int current = 0;

            int length = string.length();
            while (current < length) {
                // Summarize all chars that shouldn't be escaped.
                int nextToEncode = current;
                while (nextToEncode < length && isAllowed(string.charAt(nextToEncode), chars)) {
                    ++nextToEncode;
                }

                if (nextToEncode == length) {
                    // When current is above zero an earlier pass has already created sb, so this
                    // append cannot hit null.
                    return current == 0 ? string : sb.append(string, current, length).toString();
                }

                if (sb == null) {
                    sb = new StringBuilder();
                }
                if (nextToEncode > current) {
                    sb.append(string, current, nextToEncode);
                }

                // Find chars that need escaping.
                current = nextToEncode;
                while (current < length && !isAllowed(string.charAt(current), chars)) {
                    ++current;
                }
                String section = string.substring(nextToEncode, current);
                try {
                    // Each run of disallowed characters is encoded as UTF-8 bytes, two hex digits
                    // per byte: "a b" gives "a%20b", and "é" gives "%C3%A9".
                    for (byte b : section.getBytes(DEFAULT_ENCODING)) {
                        sb.append('%');
                        // Masking with 0xf0 before shifting keeps negative bytes from
                        // sign-extending into an out-of-range index.
                        sb.append(HEX_DIGITS[(b & 0xf0) >> 4]);
                        sb.append(HEX_DIGITS[b & 0x0f]);
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this catch should not run.
                    throw new AssertionError(e);
                }
            }

            return sb != null ? sb.toString() : string;
        }
    }

    private static boolean isAllowed(char c, String allow) {
        // ALPHA | DIGIT
        // Safe
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || ("_-!.~'()*".indexOf(c) != -1) || (allow != null && allow.indexOf(c) != -1);
    }

    private QFileUtils() {

    }

    public static URI createQpackageURI(QPackage qPackage) {

        return QFileUtils.createURI(qPackage.getUriString());
    }

    public static File getIOFile(String uriString) {

        if (isIOFileUri(uriString)) {
            URI uri = createURI(uriString);

            // Only a URI without a scheme, or with the file scheme in any case, gives a File;
            // anything else yields null.
            return new File(uri.getPath());
        }

        return null;
    }

    public static boolean isIOFileUri(String uriString) {

        return QFileUtils.isIoFileUri(QFileUtils.createURI(uriString));
    }

    public static boolean isIoFileUri(URI uri) {

        return uri.getScheme() == null || ("file".equalsIgnoreCase(uri.getScheme()));
    }

    public static String makeUriAbsolute(String baseUri, String uri) {
        URI parsedUri = createURI(uri);

        if (parsedUri.getScheme() == null) {
            return baseUri + "#" + uri;
        }

        return uri;
    }

    public static String getRelativePath(String text, String host) {
        if (StringUtils.isEmpty(text)) return "";

        if (text.startsWith("http://") || text.startsWith("https://")) {
            return text;
        }

        String[] tokens = text.split("/");

        // Paths with a slash keep only their last segment under res/images: "img/dir/a.png" gives
        // "res/images/a.png", while "a.png" stays as it is.
        return tokens.length > 1 ? ("res/images/" + tokens[tokens.length - 1]) : text;
    }

    public static QSummary readSummaryStream(InputStream stream, StreamReader reader) {
        // The Questionnaire read is returned through its QSummary type.
        return QFileUtils.readQuestionnaireStream(stream, reader);
    }

    public static URI getURI(QPackage qPackage) {
        return QFileUtils.createURI(qPackage.getUriString());
    }

    public static String regularizeUri(String quasatroFileUri) {
        if (quasatroFileUri == null) {
            return null;
        }

        return quasatroFileUri.replace(" ", "%20").replace("|", "%7C").replace("\n", "%0A");
    }

    public static Questionnaire readQuestionnaireStream(String password, String iv, InputStream stream, StreamReader reader) throws UnsupportedEncodingException {
        String content = reader.readStream(stream);
        // Decryption runs only for a non-empty password, and its bytes are decoded as UTF-8 before
        // JSON parsing; otherwise the content is parsed as read.
        if (!StringUtils.isEmpty(password)) {
            byte[] bytes = com.quasatro.core.security.SecurityManager.decrypt(password, iv, content);
            content = new String(bytes, "UTF-8");
        }

        return QuestionnaireUtils.JSONReader.questionnaireFromJSONObject(content);
    }
}
