/*
 * Encodes text as Base64 split into groups, each preceded by a one-character length prefix, and
 * decodes it back; small string helpers sit alongside. encode draws random group sizes from 1 to 9
 * and writes each size either as a digit or as the letter at that index of SYMBOLS, so the same
 * input gives different outputs. decode finds prefixes by position alone, which is why digits and
 * letters in the Base64 payload are not mistaken for prefixes.
 */
package com.solrozo.qcm.utils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class TextCodec {
    /**
     * A prefix for size n is either the digit n or SYMBOLS[n]; encode uses indexes 1 to 9 only.
     */
    static final String[] SYMBOLS = new String[]{"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

    /**
     * Only the first two texts are used. Characters alternate starting with the first text, and
     * the longer text's tail is appended: "abc" and "12345" give "a1b2c345". No texts gives null,
     * a single text is returned as is, and a null first or second text returns the other one.
     */
    public static String interleave(String... texts) {
        if (texts != null && texts.length != 0) {
            if (texts.length == 1) {
                return texts[0];
            } else {
                String text1 = texts[0];
                String text2 = texts[1];
                if (text1 != null && text2 != null) {
                    char[] chars1 = text1.toCharArray();
                    char[] chars2 = text2.toCharArray();
                    String result = "";

                    for (int i = 0; i < chars1.length; ++i) {
                        result = result + chars1[i];
                        if (i < chars2.length) {
                            result = result + chars2[i];
                        }
                    }

                    if (chars2.length > chars1.length) {
                        result = result + text2.substring(chars1.length, chars2.length);
                    }

                    return result;
                } else {
                    return text1 == null ? text2 : text1;
                }
            }
        } else {
            return null;
        }
    }

    private static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Draws from 0 to max - 1 and retries until the value is at least min, so the result lies in
     * [min, max) and the loop ends only when min < max.
     */
    public static int randomInRange(int min, int max) {
        Random random = new Random();

        int value;
        do {
            value = random.nextInt(max);
        } while (value < min);

        return value;
    }

    /**
     * Sorts the characters by their UTF-16 code, so "cab" gives "abc".
     */
    public static String sortChars(String string) {
        char[] chars = string.toCharArray();
        List<String> charsArray = new ArrayList();
        int length = chars.length;

        for (int i = 0; i < length; ++i) {
            char character = chars[i];
            charsArray.add("" + character);
        }

        String sortedString = (String) charsArray.stream().sorted().reduce("", TextCodec::concat);
        return sortedString;
    }

    public static String decode(String encoded) {
        // Get all characters of the encoded text
        char[] chars = encoded.toCharArray();
        List<String> symbols = Arrays.asList(SYMBOLS);

        String ciphered = "";

        // Gets the first group index
        int cursor = 0;
        int groupIndex = 0;

        // Example: in "2abCcd", prefix 2 at index 0 puts the next prefix at 3; "C" is index 3 of
        // SYMBOLS, which puts the following one at 7, and the payload is "abcd".
        for (char letter : chars) {
            // Found a group prefix, which is skipped
            if (cursor == groupIndex) {
                String p = "" + chars[groupIndex];

                int size = p.matches("\\d") ? Integer.parseInt(p) : symbols.indexOf(p);

                groupIndex += 1/*for p*/ + size;
            } else {
                ciphered += letter;
            }

            cursor++;

        }

        // The decoded bytes become a String in the platform default charset, matching
        // raw.getBytes() in encode.
        String base64 = new String(Base64.decode(ciphered, Base64.NO_WRAP));

        return base64;
    }

    public static String encode(String raw) {
        // Base 64 encode
        String encoded = Base64.encodeToString(raw.getBytes(), Base64.NO_WRAP);
        char[] chars = encoded.toCharArray();
        Random random = new Random();
        String ciphered = "";

        // Gets the first group index
        int cursor = 0;
        int groupIndex = 0;

        for (char letter : chars) {
            // Generate a group prefix
            if (cursor == groupIndex) {
                // Generates a random integer from 1 to 9
                int size = randomInRange(1, 10);
                // The next prefix goes before the letter size positions later, so each group
                // carries size letters; the prefix itself takes no position, since cursor counts
                // payload letters only.
                groupIndex += size;

                // Randomly adding the random integer or one of SYMBOLS to ciphered
                if (random.nextBoolean()) {
                    // Appending an int writes its decimal digit, a single character because size
                    // is at most 9.
                    ciphered += size;
                } else {
                    ciphered += SYMBOLS[size];
                }

            }

            cursor++;
            ciphered += letter;
        }

        return ciphered;
    }
}
