/*
 * Exercises ad, af and k from outside through one af whose a() counts its runs and then blocks on
 * a zero-permit Semaphore, so the test decides when each run ends. An interrupt while it is
 * blocked sets the cancelled flag.
 */
package com.valtetia.vpeizhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.autonavi.tbt.ad;
import com.autonavi.tbt.af;
import com.autonavi.tbt.k;

public class TaskPoolTest extends StandIn {

	@Test
	public void runsForgetsIgnoresAndShutsDown() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		AtomicBoolean cancelled = new AtomicBoolean();
		Semaphore go = new Semaphore(0);
		af task = new af() {
			@Override
			public void a() {
				runs.incrementAndGet();
				try {
					go.acquire();
				} catch (InterruptedException e) {
					cancelled.set(true);
				}
			}
		};
		ad pool = ad.a(2);
		pool.a(task);
		waitFor(() -> runs.get() == 1);
		pool.a(task);
		Thread.sleep(200);
		assertEquals("a task submitted while it runs is ignored", 1, runs.get());
		go.release();
		// Submits again on every poll, because the check above shows that a submission made while
		// the first run is still ending is ignored.
		waitFor(() -> {
			pool.a(task);
			return runs.get() == 2;
		});
		ad.a();
		waitFor(() -> cancelled.get());
		try {
			pool.a(task);
			fail("the pool is shut down");
		} catch (k e) {
			assertEquals("thread pool has exception", e.getMessage());
		}
	}
}
