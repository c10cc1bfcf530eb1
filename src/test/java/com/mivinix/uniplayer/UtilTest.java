/*
 * Checks that Util.convertIntegers keeps the list's order and that Util.showToast shows its text.
 */
package com.mivinix.uniplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void convertIntegersKeepsOrderAndShowToastShows() {
        // An unsorted list shows that the order is kept, not sorted.
        assertArrayEquals(new int[] { 3, 1, 2 }, Util.convertIntegers(List.of(3, 1, 2)));
        Util.showToast(RuntimeEnvironment.getApplication(), "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
