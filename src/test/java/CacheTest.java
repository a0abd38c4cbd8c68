import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CacheTest {

    private static int mapRequests() {
        int n = 0;
        for (int i = 0; i < Emulator.server.received.size(); i++) {
            // Counts the requests for the town map bytes sent so far.
            n += "#map 60 town.sj".equals(Emulator.server.received.elementAt(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void lowMemoryEvictsWhatIsNotInUseAndItLoadsAgain() throws Exception {
        Emulator.start();
        Emulator.run(30);
        Image dialog = ChatApp.loadImage("dh");
        AnimationData hero = Actor.lookupAnimation(EncounterLoader.player.animationId);
        Emulator.run(10);
        long low = ChatApp.lowMemory;
        // Long.MAX_VALUE forces the low-memory path for one frame; the old value is restored right
        // after.
        ChatApp.lowMemory = Long.MAX_VALUE;
        Emulator.run(1);
        ChatApp.lowMemory = low;
        // the hero is painted every frame: kept; the unused image and the map bytes went
        assertSame(hero, Actor.lookupAnimation(EncounterLoader.player.animationId));
        assertNull(ChatApp.mapLoader.load("town.sj", ChatApp.frameCount));
        Image again = ChatApp.loadImage("dh");
        assertNotNull(again);
        // A new instance shows the image was dropped and loaded again.
        assertNotSame(dialog, again);
        int asked = mapRequests();
        Emulator.server.sendMapSwitch("town.mp");
        Emulator.run(10);
        // The evicted map bytes are asked for exactly once more.
        assertEquals(asked + 1, mapRequests());
        assertNotNull(ChatApp.mapLoader.load("town.sj", ChatApp.frameCount));
    }

    @Test
    public void collidingKeysSurviveTheRehashAndGoByAge() {
        LruCache cache = new LruCache();
        int now = ChatApp.frameCount;
        // 1, 12 and -1 share a bucket of 11; the ninth key grows the table to 23, where 1, 24 and 47 share one
        int[] keys = {1, 12, -1, 24, 47, 2, 3, 4, 5};
        for (int i = 0; i < keys.length; i++) {
            cache.put(keys[i], "v" + keys[i]);
        }
        // Rewriting key 12 replaces its value in place, so the count stays 9.
        cache.put(12, "w12");
        assertEquals(9, cache.count);
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i] == 12 ? "w12" : "v" + keys[i], cache.get(keys[i], now));
        }
        // at time now+10 an entry last used at now+5 stays, one used at now+4 goes
        cache.get(24, now + 5);
        cache.get(-1, now + 5);
        cache.get(5, now + 4);
        cache.evictStale(now + 10);
        // Only 24 and -1 were used late enough to stay.
        assertEquals(2, cache.count);
        assertEquals("v24", cache.get(24, now + 10));
        assertEquals("v-1", cache.get(-1, now + 10));
        assertNull(cache.get(1, now + 10));
        assertNull(cache.get(47, now + 10));
        assertNull(cache.get(5, now + 10));
        // the oldest entry goes, also when it is the first one scanned
        cache.clear();
        cache.put(5, "v5");
        cache.put(1, "v1");
        cache.get(1, now + 20);
        assertTrue(cache.evictOldest(now + 20));
        assertNull(cache.get(5, now + 20));
        assertEquals("v1", cache.get(1, now + 20));
    }
}
