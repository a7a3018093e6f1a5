/*
 * Checks TaskScheduler's queue. A posted BaseEvent runs doBefore, doEvent and doAfter once its
 * delay has passed, events run in order of due time, and the scheduler refuses events while it is
 * not started. Each test event appends to a synchronized log and counts down a latch inside
 * doEvent, so the test thread waits on the latch and then reads the order from the log.
 */
package glnk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskSchedulerTest {

    /**
     * fail makes doEvent throw after counting down, so the latch still counts that event while its
     * doAfter is expected not to run.
     */
    private static BaseEvent event(String name, List<String> log, CountDownLatch done, boolean fail) {
        return new BaseEvent() {
            @Override
            public void doBefore() {
                log.add("before " + name);
            }

            @Override
            public void doEvent() {
                log.add("event " + name);
                done.countDown();
                if (fail) {
                    throw new IllegalStateException(name);
                }
            }

            @Override
            public void doAfter() {
                log.add("after " + name);
            }
        };
    }

    @Test
    public void delayedEventsRunInTimeOrderAndAThrowingOneDoesNotStopTheNext() throws Exception {
        TaskScheduler scheduler = new TaskScheduler();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        assertTrue(scheduler.start());

        assertTrue(scheduler.post(event("late", log, done, false), 300));
        assertTrue(scheduler.post(event("failing", log, done, true), 150));
        // Posted last with no delay, now runs first; failing at 150 ms and late at 300 ms follow
        // by due time, not post order.
        assertTrue(scheduler.post(event("now", log, done, false)));

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The latch is counted down inside doEvent, before doAfter logs, so the short sleep lets
        // after late reach the log before stop.
        Thread.sleep(50);
        scheduler.stop();
        assertEquals(Arrays.asList("before now", "event now", "after now",
                "before failing", "event failing",
                "before late", "event late", "after late"), log);
    }

    @Test
    public void postingBeforeStartOrAfterStopIsRefused() throws Exception {
        TaskScheduler scheduler = new TaskScheduler();
        CountDownLatch done = new CountDownLatch(1);
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // post returns false before start, and again with a delay after stop; the sleep then shows
        // that neither refused event ran.
        assertFalse(scheduler.post(event("early", log, done, false)));
        assertTrue(scheduler.start());
        // A second start on a running scheduler returns false.
        assertFalse(scheduler.start());
        scheduler.stop();
        assertFalse(scheduler.isStarted());
        assertFalse(scheduler.post(event("late", log, done, false), 10));
        Thread.sleep(100);
        assertTrue(log.isEmpty());
    }

    @Test
    public void clearingWhileTheWorkerTakesAnEventKeepsTheSchedulerRunning() throws Exception {
        TaskScheduler scheduler = new TaskScheduler();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(scheduler.start());
        // 200000 post and clear pairs race clear against the scheduler taking the event;
        // zero-count latches make countDown a no-op for cleared events that still run.
        for (int i = 0; i < 200000; i++) {
            assertTrue(scheduler.post(event("cleared", log, new CountDownLatch(0), false)));
            scheduler.clear();
        }
        // After the race, the scheduler must still run a fresh event within 5 seconds.
        assertTrue(scheduler.post(event("last", log, done, false)));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        scheduler.stop();
    }
}
