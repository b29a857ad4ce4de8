/*
 * Matches ASCII characters by membership in a BitSet filled through a Builder; copy starts a new
 * Builder from a clone of the bits, so the existing matcher stays unchanged.
 */
package commonmark.util;

import java.util.BitSet;

public class BitSetCharMatcher implements CharMatcher {
    private final BitSet bits;

    private BitSetCharMatcher(Builder builder) {
        // The Builder's BitSet is shared, not copied, so adding to the same Builder after build
        // also changes this matcher.
        this.bits = builder.bits;
    }

    public static Builder builder() {
        return new Builder(new BitSet());
    }

    @Override
    public boolean matches(char symbol) {
        return this.bits.get(symbol);
    }

    public Builder copy() {
        return new Builder((BitSet) this.bits.clone());
    }

    public static class Builder {
        private final BitSet bits;

        private Builder(BitSet bits) {
            this.bits = bits;
        }

        public BitSetCharMatcher build() {
            return new BitSetCharMatcher(this);
        }

        public Builder addChar(char charVal) {
            if (charVal > 127) {
                throw new IllegalArgumentException("Can only match ASCII characters");
            }
            this.bits.set(charVal);
            return this;
        }

        public Builder addRange(char start, char end) {
            // Inclusive range: addRange('a', 'c') sets bits 97 to 99, and an end above 127 throws
            // once the loop reaches 128.
            while (start <= end) {
                addChar(start);
                start = (char) (start + 1);
            }
            return this;
        }
    }
}
