/*
 * Tests ULCountTool's persisted counters and ULCheckManager's condition combinators. restart
 * mimics a new process: it clears the five static in-memory maps and can backdate the stored reset
 * time, so the next call rebuilds counts from preferences and decides whether the period has
 * elapsed. The manager test feeds maps, lists and queues of lists through a check that passes maps
 * holding "ok", and also counts how many queue entries an early exit leaves.
 */
package cn.norrovia.module.sdk.icheck;

import static cn.norrovia.module.sdk.icheck.ULCountTool.*;
import static org.junit.Assert.*;

import cn.norrovia.utils.ULQueue;
import cn.norrovia.utils.ULSharedInfo;

import org.junit.*;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

public class CountToolTest extends AntiBase {
    private final ULCountTool count = ULCountTool.getInstance();

    /** The app starts again: only the preferences are left, the count of key last reset msAgo ago. */
    private static void restart(String key, long msAgo) {
        // With msAgo 0 the stored reset time is left as written, so the period counts as not
        // elapsed.
        if (msAgo > 0) {
            ULSharedInfo.getInstance().putString(RuntimeEnvironment.getApplication(), MAP_TIME_KEY, key, "" + (System.currentTimeMillis() - msAgo));
        }
        for (Map<?, ?> map : Arrays.asList(countMap, countMaxMap, countTimeMap, countIntervalModeMap, countIntervalMap)) {
            map.clear();
        }
    }

    @Test
    public void countsSurviveARestartAndOverloadIsOnlyPastTheMax() {
        count.setMax("k", 50, DATA_FLUSH_INTERVAL_MODE_MONTH, 0);
        count.post("k", 30);
        restart("k", 0);
        assertEquals(30, count.get("k", MAP_KEY));
        // Overload means count plus amount above the max: 30 + 20 = 50 equals the max and passes,
        // 30 + 21 = 51 does not.
        assertFalse(count.checkOverload("k", 20));
        assertTrue(count.checkOverload("k", 21));
        // A max of 0 in day mode allows exactly nothing, while no-limit mode ignores the max
        // entirely.
        count.setMax("zero", 0, DATA_FLUSH_INTERVAL_MODE_DAY, 0);
        assertFalse(count.checkOverload("zero", 0));
        assertTrue(count.checkOverload("zero", 1));
        count.setMax("free", 0, DATA_FLUSH_INTERVAL_MODE_NO_LIMIT, 0);
        assertFalse(count.checkOverload("free", 1000000));
    }

    @Test
    public void countsResetWhenTheirIntervalChanges() {
        long day = 86400000L;
        // Each pair is a mode and a backdating that surely crosses its boundary; the uncertain
        // interval uses 60001 ms against the 60000 ms interval given to setMax.
        long[][] cases = {{DATA_FLUSH_INTERVAL_MODE_DAY, day}, {DATA_FLUSH_INTERVAL_MODE_WEEK, 7 * day}, {DATA_FLUSH_INTERVAL_MODE_MONTH, 32 * day},
                {DATA_FLUSH_INTERVAL_MODE_YEAR, 366 * day}, {DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL, 60001}};
        for (long[] c : cases) {
            String key = "mode" + c[0];
            count.setMax(key, 100, (int) c[0], 60000);
            count.post(key, 40);
            // The first restart stays inside the period (an hour back, or 59000 ms of 60000), so
            // counting continues: 40 + 1 = 41, and 41 + 60 = 101 overloads a max of 100.
            restart(key, c[0] == DATA_FLUSH_INTERVAL_MODE_UNCERTAINLY_INTERVAL ? 59000 : 3600000);
            count.post(key, 1);
            assertEquals(key, 41, count.get(key, MAP_KEY));
            assertTrue(key, count.checkOverload(key, 60));
            // Backdated past the boundary, the count is treated as reset: 0 + 100 is not over, and
            // a post of 5 starts from zero.
            restart(key, c[1]);
            assertFalse(key, count.checkOverload(key, 100));
            count.post(key, 5);
            assertEquals(key, 5, count.get(key, MAP_KEY));
        }
    }

    @Test
    public void checkManagerCombinesResultsWithAndOr() {
        ULICheck check = item -> ((Map<?, ?>) item).containsKey("ok");
        Map<String, Object> t = Map.of("ok", 1);
        Map<String, Object> f = Map.of();
        ULCheckManager m = ULCheckManager.getInstance();
        assertTrue(m.checkConditionMap(t, check) && !m.checkConditionMap(f, check));
        assertTrue(m.checkConditionListByAnd(List.of(t, t), check) && !m.checkConditionListByAnd(List.of(t, f), check));
        assertTrue(m.checkConditionListByAnd(List.of(), check));
        assertTrue(m.checkConditionListByOr(List.of(f, t), check) && !m.checkConditionListByOr(List.of(f, f), check));
        assertFalse(m.checkConditionListByOr(List.of(), check));

        // By-or consumes lists until one passes: the second passes, so only the third stays
        // queued.
        ULQueue q = queue(List.of(f), List.of(t), List.of(f));
        assertTrue(m.checkConditionQueueByOr(q, check));
        assertEquals(1, q.QueueLength());
        // By-or is false for only failing or empty lists and for an empty queue; below, by-and
        // empties the queue when all pass and is true for an empty list or queue.
        assertFalse(m.checkConditionQueueByOr(queue(List.of(f), List.of()), check) || m.checkConditionQueueByOr(queue(), check));
        q = queue(List.of(t), List.of(t, t));
        assertTrue(m.checkConditionQueueByAnd(q, check));
        assertEquals(0, q.QueueLength());
        assertFalse(m.checkConditionQueueByAnd(queue(List.of(t), List.of(f, t)), check));
        assertTrue(m.checkConditionQueueByAnd(queue(List.of()), check) && m.checkConditionQueueByAnd(queue(), check));
    }

    private static ULQueue queue(Object... lists) {
        ULQueue queue = new ULQueue();
        for (Object list : lists) {
            queue.enQueue(list);
        }
        return queue;
    }
}
