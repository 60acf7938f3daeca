/*
 * Shows that transmitting sets flag 1, receiving sets flag 2, and a zero count sets nothing. Each
 * flag clears once 180 ms have passed since its event.
 */
package pl.solrofen.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrafficActivityTest {
    private long now = 5_000_000_000L;

    @Test public void flagsStayRecentFor180Milliseconds() {
        TrafficActivity activity = new TrafficActivity(() -> now);
        assertEquals(0, activity.flags());
        activity.transmitted(1);
        activity.received(0);
        assertEquals(1, activity.flags());
        now += 100_000_000L;
        activity.received(3);
        assertEquals(3, activity.flags());
        now += 79_999_999L;
        assertEquals(3, activity.flags());
        now += 1;
        assertEquals(2, activity.flags());
        now += 100_000_000L;
        assertEquals(0, activity.flags());
        // A clock moved back before both events revives neither flag.
        now -= 281_000_000L;
        assertEquals(0, activity.flags());
    }
}
