/*
 * Scanner-based recognisers for the parts of a Markdown link: destination, label and title. Each
 * method advances the shared Scanner past what it accepts and returns whether the text is well
 * formed, leaving the position wherever it stopped on failure. A backslash followed by a character
 * that Escaping.isEscapable accepts is consumed as a pair, so escaped delimiters never end a part.
 */
package commonmark.util;

import commonmark.parser.Scanner;

public abstract class LinkScanner {
    public static boolean scanDestination(Scanner scanner) {
        if (!scanner.hasMore()) {
            return false;
        }
        if (scanner.match('<')) {
            // Angle-bracket form: succeeds after consuming >, and fails on a newline, a second <
            // or the end of input.
            while (scanner.hasMore()) {
                char ch = scanner.peek();
                if (ch == '>') {
                    scanner.advance();
                    return true;
                }
                if (ch == '\n' || ch == '<') {
                    break;
                } else if (ch == '\\') {
                    scanner.advance();
                    if (Escaping.isEscapable(scanner.peek())) {
                        scanner.advance();
                    }
                } else {
                    scanner.advance();
                }
            }
            return false;
        }
        return scanPlainDestination(scanner);
    }

    private static boolean scanPlainDestination(Scanner scanner) {
        boolean empty = true;
        int nestedParenthesis = 0;
        while (scanner.hasMore()) {
            char c = scanner.peek();
            // A space or control character ends the destination, which is valid only if at least
            // one character was taken.
            if (c == ' ') {
                return !empty;
            }
            if (c != '\\') {
                if (c == '(') {
                    nestedParenthesis++;
                    // Nesting deeper than 32 open parentheses is refused; an unmatched ) ends the
                    // destination without being consumed. Example: a(b)c) stops before the last )
                    // and returns true.
                    if (nestedParenthesis > 32) {
                        return false;
                    }
                } else if (c == ')') {
                    if (nestedParenthesis == 0) {
                        return true;
                    }
                    nestedParenthesis--;
                } else if (Character.isISOControl(c)) {
                    return !empty;
                }
                scanner.advance();
            } else {
                scanner.advance();
                if (Escaping.isEscapable(scanner.peek())) {
                    scanner.advance();
                }
            }
            empty = false;
        }
        return true;
    }

    public static boolean scanLabel(Scanner scanner) {
        while (scanner.hasMore()) {
            char c = scanner.peek();
            switch (c) {
                case '[':
                    return false;
                case '\\':
                    scanner.advance();
                    if (Escaping.isEscapable(scanner.peek())) {
                        scanner.advance();
                        break;
                    } else {
                        break;
                    }
                case ']':
                    // The closing ] is left for the caller; an unescaped [ fails, and running out
                    // of input counts as success.
                    return true;
                default:
                    scanner.advance();
                    break;
            }
        }
        return true;
    }

    public static boolean scanTitle(Scanner scanner) {
        if (!scanner.hasMore()) {
            return false;
        }
        // close stays 0 unless the first character is a double quote, a single quote or (, closed
        // by the same quote or by ).
        char close = 0;
        char c = scanner.peek();
        if (c == '\"') {
            close = '\"';
        } else if (c == '\'') {
            close = '\'';
        } else if (c == '(') {
            close = ')';
        }
        if (close == 0) {
            return false;
        }
        scanner.advance();
        if (!scanTitleBody(scanner, close)) {
            return false;
        }
        // scanTitleBody also returns true at end of input, so this check is what rejects an
        // unclosed title before the closer is consumed.
        if (!scanner.hasMore()) {
            return false;
        }
        scanner.advance();
        return true;
    }

    public static boolean scanTitleBody(Scanner scanner, char close) {
        while (scanner.hasMore()) {
            char ch2 = scanner.peek();
            if (ch2 == '\\') {
                scanner.advance();
                if (Escaping.isEscapable(scanner.peek())) {
                    scanner.advance();
                }
            } else if (ch2 == close) {
                return true;
            } else {
                // Inside a parenthesised title an unescaped ( fails, so (a(b)) is rejected.
                if (close == ')' && ch2 == '(') {
                    return false;
                }
                scanner.advance();
            }
        }
        return true;
    }
}
