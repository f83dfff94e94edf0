/*
 * Checks that SerialExecutor, fed by a four-thread pool, runs queued tasks one at a time in the
 * order given and keeps going after a task throws.
 */
package dev.braberix.client.vlc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SerialExecutorTest {
	@Test
	void runsOneTaskAtATimeInOrderAndSurvivesAThrowingTask() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		SerialExecutor serial = new SerialExecutor(pool);
		List<Integer> order = new ArrayList<>();
		AtomicInteger running = new AtomicInteger();
		AtomicInteger overlap = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(1);
		for (int i = 0; i < 200; i++) {
			int n = i;
			serial.execute(() -> {
				// A task that finds another already running bumps overlap, so any nonzero count
				// means two tasks ran at once.
				if (running.incrementAndGet() > 1) overlap.incrementAndGet();
				synchronized (order) { order.add(n); }
				running.decrementAndGet();
				// Tasks 7, 57, 107 and 157 throw, and every task after them must still run for the
				// order check below to pass.
				if (n % 50 == 7) throw new IllegalStateException("tarefa " + n);
			});
		}
		// Queued last, this task runs only after all 200 before it, so the latch marks the end of
		// the queue.
		serial.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS), "the queue stalled");
		pool.shutdown();
		assertEquals(0, overlap.get());
		for (int i = 0; i < 200; i++) assertEquals(i, order.get(i));
	}
}
