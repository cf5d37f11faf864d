/*
 * Tests EnumHelp finding enum constants from a class, from an interface that several enums
 * implement, and from a full or simple class name.
 */
package shz.core.enums;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class EnumHelpTest {

    /**
     * Implemented by two enums, so a lookup by this interface must gather constants from both.
     */
    interface Shape { }

    enum Round implements Shape { CIRCLE, OVAL }

    /**
     * Only this enum implements IEnum, and only it is found by name below; Plain is not, even by
     * its full name.
     */
    enum Square implements Shape, IEnum<String, Integer> { BOX, TILE }

    enum Plain { X }

    @Test
    void enumsByClass() {
        assertEquals(Arrays.asList(Round.CIRCLE, Round.OVAL), EnumHelp.enumSet(Round.class));
        // A null class and a non-enum class both give an empty list, not null.
        assertEquals(Collections.emptyList(), EnumHelp.enumSet(null));
        assertEquals(Collections.emptyList(), EnumHelp.enumSet(String.class));
        Shape[] shapes = EnumHelp.getEnumConstants(Shape.class);
        // Compared as sets because the test fixes no order across the two enums.
        assertEquals(new HashSet<>(Arrays.asList(Round.CIRCLE, Round.OVAL, Square.BOX, Square.TILE)), new HashSet<>(Arrays.asList(shapes)));
        assertArrayEquals(Plain.values(), EnumHelp.getEnumConstants(Plain.class));
        // For a class that is neither an enum nor an interface, getEnumConstants returns null
        // rather than an empty array.
        assertNull(EnumHelp.getEnumConstants(String.class));
    }

    @Test
    void enumsByName() {
        assertEquals(Square.class, EnumHelp.enumClass(Square.class.getName()));
        // The simple name alone resolves the nested enum.
        assertEquals(Square.class, EnumHelp.enumClass("Square"));
        assertArrayEquals(Square.values(), EnumHelp.getEnumConstants("Square"));
        assertNull(EnumHelp.enumClass(Plain.class.getName()));
        assertNull(EnumHelp.enumClass("Plain"));
        assertNull(EnumHelp.enumClass("no.such.Enum"));
        assertNull(EnumHelp.enumClass(" "));
    }
}
