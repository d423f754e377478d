/*
 * Checks that Shuffler yields each distinct server name once, dropping the repeated "a", and that
 * over 60 runs each of the three names comes first at least once, which a fixed order would not
 * give.
 */
package cern.accsoft.security.rba.obsolete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ShufflerTest {

    @Test
    public void givesEachServerOnceInRandomOrder() {
        Set<String> firsts = new HashSet<String>();
        for (int run = 0; run < 60; run++) {
            List<String> order = new ArrayList<String>();
            Shuffler shuffler = new Shuffler(new String[] { "a", "b", "a", "c" });
            while (shuffler.hasNext()) {
                order.add(shuffler.next());
            }
            // Four names with one repeated give three.
            assertEquals(3, order.size());
            assertTrue(order.containsAll(Arrays.asList("a", "b", "c")));
            assertFalse(shuffler.hasNext());
            firsts.add(order.get(0));
        }
        // If each name were equally likely to come first, the chance that some name never leads in
        // 60 runs is about 3 × (2/3)^60, under one in ten billion.
        assertEquals(3, firsts.size());
    }
}
