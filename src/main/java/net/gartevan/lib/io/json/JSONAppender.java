/*
 * Writes JSON token by token to an Appendable, with the caller driving the structure explicitly.
 * nextLevelObj or nextLevelArr opens a container, writeKey calls or nextEntry start each member,
 * writeValue calls emit scalars, and the previousLevel methods close the container. Comma
 * placement depends on the written bitmask, shared by all these methods: bit n records that
 * nesting level n already holds an entry. Subclasses supply character-array appending and
 * string-value escaping. Methods named Unsafe append their text verbatim, so that text must
 * contain nothing that needs JSON escaping.
 */
package net.gartevan.lib.io.json;

import java.io.IOException;
import java.util.Collection;

import net.gartevan.lib.array.set.ArraySetInt;

public abstract class JSONAppender<A extends Appendable> {

    /**
     * OBJ/JBO and ARR/RRA are the opening and closing brackets passed to nextLevel and
     * previousLevel, and NULL_CHAR spells the literal null.
     */
    protected final static char QUOTE = '"';
    protected final static char COMMA = ',';
    protected final static char COLON = ':';
    protected final static char OBJ = '{';
    protected final static char JBO = '}';
    protected final static char ARR = '[';
    protected final static char RRA = ']';
    protected final static char[] NULL_CHAR = new char[] {'n', 'u', 'l', 'l'};

    /**
     * Current nesting depth, 0 outside any container; nextLevel raises it by one and previousLevel
     * lowers it by one.
     */
    protected int level;
    /**
     * If the bit at position level is set, that level already has an entry, so the next entry
     * needs a leading comma. Java takes long shift distances modulo 64, so depths of 64 and above
     * share bits with lower levels.
     */
    protected long written;
    protected final A out;

    public JSONAppender(A out) {
        this.out = out;
    }

    public A getOut() {
        return out;
    }

    /**
     * Tests the current level's bit; for example, at level 2 it checks written & 4.
     */
    protected boolean written() {
        return (written & (1L << level)) != 0L;
    }

    public JSONAppender<A> nextLevelObj() throws IOException {
        return nextLevel(OBJ);
    }

    public JSONAppender<A> nextLevelArr() throws IOException {
        return nextLevel(ARR);
    }

    public JSONAppender<A> previousLevelObj() throws IOException {
        return previousLevel(JBO);
    }

    public JSONAppender<A> previousLevelArr() throws IOException {
        return previousLevel(RRA);
    }

    /**
     * Marks the enclosing level as holding an entry before descending, so a sibling written after
     * this container gets a comma. It then clears the new level's bit so the container's first
     * entry gets none. For example, on a fresh instance nextLevelObj sets bit 0, moves to level 1,
     * clears bit 1 and writes {.
     */
    protected JSONAppender<A> nextLevel(char character) throws IOException {
        setWritten();
        level ++;
        unsetWritten();
        out.append(character);
        return this;
    }

    /**
     * Only steps the depth back and writes the closing bracket; the inner level's bit stays set
     * until the next nextLevel to that depth clears it.
     */
    protected JSONAppender<A> previousLevel(char character) throws IOException {
        level --;
        out.append(character);
        return this;
    }

    /**
     * Emits the separator for a new member: a comma if this level already has an entry, otherwise
     * nothing except recording that it now has one. For example, inside a freshly opened { the
     * first call writes nothing and the second writes a comma.
     */
    public JSONAppender<A> nextEntry() throws IOException {
        if (written()) {
            out.append(COMMA);
        }
        else setWritten();
        return this;
    }

    void setWritten() {
        written |= (1L << level);
    }

    void unsetWritten() {
        written &= ~(1L << level);
    }

    /**
     * Calls nextEntry itself, so the caller must not call it again before a key. It writes the key
     * verbatim in quotes followed by a colon and leaves the value to a following writeValue call.
     */
    public JSONAppender<A> writeKeyUnsafe(String key) throws IOException {
        nextEntry();
        out.append(QUOTE);
        out.append(key);
        out.append(QUOTE);
        out.append(COLON);
        return this;
    }

    public JSONAppender<A> writeKey(char[] key) throws IOException {
        nextEntry();
        out.append(QUOTE);
        append(key);
        out.append(QUOTE);
        out.append(COLON);
        return this;
    }

    /**
     * Appends raw text with no quotes and no nextEntry call, so the caller supplies both a valid
     * JSON token and any separator.
     */
    public JSONAppender<A> writeValueUnsafeUnquoted(String value) throws IOException {
        out.append(value);
        return this;
    }

    public JSONAppender<A> writeValueUnquoted(char[] value) throws IOException {
        append(value);
        return this;
    }

    public JSONAppender<A> writeValueUnsafe(String value) throws IOException {
        out.append(QUOTE);
        out.append(value);
        out.append(QUOTE);
        return this;
    }

    /**
     * NOT ids safe
     */
    public JSONAppender<A> writeValueMultipartUnsafe(String... vArr) throws IOException {
        out.append(QUOTE);
        for (String v : vArr) out.append(v);
        out.append(QUOTE);
        return this;
    }

    /**
     * Writes nothing, not even the key, when value is null; otherwise the key goes through
     * writeKey and the value through the subclass's writeValue(String).
     */
    public JSONAppender<A> writeObjectEntryIfNotNull(char[] key, String value) throws IOException {
        if (value != null)
            writeObjectIfNotNullEntry(key, value);
        return this;
    }

    public JSONAppender<A> writeObjectIfNotNullEntry(char[] key, String value) throws IOException {
        return writeKey(key).writeValue(value);
    }

    /**
     * Numbers and booleans are written with their type's toString, unquoted and with no separator:
     * 42L gives 42 and true gives true.
     */
    public JSONAppender<A> writeValue(long value) throws IOException {
        out.append(Long.toString(value));
        return this;
    }

    public JSONAppender<A> writeValue(float value) throws IOException {
        out.append(Float.toString(value));
        return this;
    }

    public JSONAppender<A> writeValue(int value) throws IOException {
        out.append(Integer.toString(value));
        return this;
    }

    public JSONAppender<A> writeValue(boolean value) throws IOException {
        out.append(Boolean.toString(value));
        return this;
    }

    public JSONAppender<A> writeNull() throws IOException {
        append(NULL_CHAR);
        return this;
    }

    /**
     * For a null argument, the boxed overloads write the literal null instead of failing on
     * unboxing.
     */
    public JSONAppender<A> writeValue(Long value) throws IOException {
        if (value == null) {
            writeNull();
            return this;
        }
        out.append(Long.toString(value));
        return this;
    }

    public JSONAppender<A> writeValue(Double value) throws IOException {
        if (value == null) {
            writeNull();
            return this;
        }
        out.append(Double.toString(value));
        return this;
    }

    public JSONAppender<A> writeValue(Float value) throws IOException {
        if (value == null) {
            writeNull();
            return this;
        }
        out.append(Float.toString(value));
        return this;
    }

    public JSONAppender<A> writeValue(Boolean value) throws IOException {
        if (value == null) {
            writeNull();
            return this;
        }
        out.append(Boolean.toString(value));
        return this;
    }

    /**
     * Each of these boxed overloads skips both key and value when the value is null. Integer and
     * Short have no boxed writeValue overload, so they unbox and resolve to writeValue(int).
     */
    public JSONAppender<A> writeObjectEntryIfNotNull(String key, String value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }


    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Boolean value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Integer value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Long value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Float value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Double value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Short value) throws IOException {
        return value != null
                ? writeKeyUnsafe(key).writeValue(value)
                : this;
    }

    /**
     * NOT ids safe
     */
    public JSONAppender<A> writeObjectEntryIfNotNull(String key, String[] values) throws IOException {
        // A null array writes nothing, but an empty one still writes the key followed by []. Each
        // element goes through the subclass's writeValue(String).
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (String value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, Collection<String> values) throws IOException {
        // Unlike the array overloads, this one skips an empty collection just like null, so no key
        // is written.
        if (values != null && !values.isEmpty()) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (var value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, boolean[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (boolean value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, byte[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (byte value : values) {
                // Each byte widens to int and goes through writeValue(int), so -1 is written as
                // -1; short elements below do the same.
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, short[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (short value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, int[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (int value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(char[] key, int[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKey(key).nextLevelArr();
            for (int value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, long[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (long value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(char[] key, long[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKey(key).nextLevelArr();
            for (long value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, float[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (float value : values) {
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    public JSONAppender<A> writeObjectEntryIfNotNull(String key, double[] values) throws IOException {
        if (values != null) {
            JSONAppender<A> o = writeKeyUnsafe(key).nextLevelArr();
            for (double value : values) {
                // There is no primitive double overload, so each element is boxed to Double and
                // written with Double.toString; 0.5 gives 0.5.
                o.nextEntry().writeValue(value);
            }
            o.previousLevelArr();
        }
        return this;
    }

    /**
     * Writes the key and then exactly length elements read from asi at positions 0 to length-1.
     * Positions where get returns null become null, so length 3 with only position 1 holding 7
     * gives [null,7,null].
     */
    public JSONAppender<A> writeArray(String key, ArraySetInt asi, int length) throws IOException {
        writeKeyUnsafe(key).nextLevelArr();
        for (int i = 0; i < length; i ++) {
            nextEntry();
            Integer value = asi.get(i);
            if (value == null) writeNull();
            else writeValue(value.intValue());
        }
        previousLevelArr();
        return this;
    }

    /**
     * Unlike the IfNotNull overloads, this always emits brackets, so a null array becomes []. It
     * neither writes a key nor calls nextEntry before opening, so the caller must do both.
     */
    public JSONAppender<A> writeLongArraySafe(long[] values) throws IOException {
        nextLevelArr();
        if (values != null) {
            for (var value : values) nextEntry().writeValue(value);
        }
        return previousLevelArr();
    }

    public JSONAppender<A> writeStringArraySafe(String[] values) throws IOException {
        nextLevelArr();
        if (values != null) {
            for (var value : values) nextEntry().writeValue(value);
        }
        return previousLevelArr();
    }

    public abstract JSONAppender<A> append(char[] chars) throws IOException;

    public abstract JSONAppender<A> writeValue(String value);

    /**
     * Stays true until a nextEntry or nextLevel call first sets a bit; raw writeValue calls that
     * bypass nextEntry leave it true even though text was written.
     */
    public boolean isEmpty() {
        return written == 0L;
    }

    public Appendable getWrapped() {
        return out;
    }

}
