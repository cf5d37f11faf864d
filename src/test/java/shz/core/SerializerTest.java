/*
 * Tests Serializer in both directions. A list holding a non-ASCII string survives both the byte
 * and the text round trips. Null, empty or malformed input gives null, or an empty array for
 * serialize(null), rather than an exception.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializerTest {

    @Test
    void roundTripsThroughBytesAndText() {
        List<String> value = new ArrayList<>(Arrays.asList("一", "two"));
        assertEquals(value, Serializer.deserialize(Serializer.serialize(value)));
        assertEquals(value, Serializer.fromString(Serializer.toString(value)));
    }

    @Test
    void emptyAndGarbageInput() {
        assertArrayEquals(new byte[0], Serializer.serialize(null));
        assertNull(Serializer.toString(null));
        assertNull(Serializer.deserialize(new byte[0]));
        // Three arbitrary bytes are no valid serialized stream, so deserialize must return null.
        assertNull(Serializer.deserialize(new byte[]{1, 2, 3}));
        assertNull(Serializer.fromString("not base64!"));
        assertNull(Serializer.fromString(null));
    }
}
