/*
 * Keeps one shared fixed-size thread pool and records each submitted af task with its Future in a
 * concurrent map, so the same task is not queued twice while it is still recorded. a(af) gives the
 * task a listener (an ae bound to this pool) before submitting it, and that listener's b callback
 * takes the task out of the map without cancelling it. The static a() cancels every recorded
 * Future, clears the map, shuts the executor down and drops the singleton, so the next a(int)
 * builds a new pool.
 */
package com.autonavi.tbt;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ad
{
  /**
   * Null until the first a(int) call, and set back to null by a().
   */
  private static ad instance = null;
  private af.a listener = new ae(this);
  private ConcurrentHashMap<af, Future<?>> futures = new ConcurrentHashMap<>();
  private ExecutorService executor;

  private ad(int threadCount)
  {
    try
    {
      this.executor = Executors.newFixedThreadPool(threadCount);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  /**
   * The thread count is used only when no instance exists yet; a(4) followed by a(8) returns the
   * same 4-thread pool.
   */
  public static synchronized ad a(int threadCount)
  {
    if (instance == null)
      instance = new ad(threadCount);
    return instance;
  }

  /**
   * With no instance, instance.shutdown() throws a NullPointerException that is caught and
   * printed, and nothing changes.
   */
  public static synchronized void a()
  {
    try
    {
      instance.shutdown();
      instance = null;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  private void shutdown()
  {
    try
    {
      Iterator<Map.Entry<af, Future<?>>> iterator = this.futures.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry<af, Future<?>> entry = iterator.next();
        af task = entry.getKey();
        Future<?> future = this.futures.get(task);
        if (future != null)
          try
          {
            // cancel(true) also interrupts a task that is already running, not only one still
            // waiting in the queue.
            future.cancel(true);
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }
      }
      this.futures.clear();
      // Runs after the map is cleared; a shut-down executor rejects later submits, and a(af) turns
      // that rejection into k.
      this.executor.shutdown();
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  private synchronized boolean isSubmitted(af task)
  {
    boolean submitted = false;
    try
    {
      submitted = this.futures.containsKey(task);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
    return submitted;
  }

  private synchronized void put(af task, Future<?> future)
  {
    try
    {
      this.futures.put(task, future);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  /**
   * A task already in the map is skipped without error; any Throwable from submitting, including a
   * null executor left by a failed constructor, becomes k.
   */
  public synchronized void a(af task)
    throws k
  {
    try
    {
      if (!isSubmitted(task))
      {
        // The listener is set before submit so the task already holds it when a worker thread
        // picks it up.
        task.k = this.listener;
        Future<?> future = this.executor.submit(task);
        if (future != null)
          put(task, future);
      }
    }
    catch (Throwable throwable)
    {
      throw new k("thread pool has exception");
    }
  }

  /**
   * The listener calls this with cancel false, so the task is only untracked; cancel true also
   * interrupts it through its Future.
   */
  synchronized void remove(af task, boolean cancel)
  {
    try
    {
      Future<?> future = this.futures.remove(task);
      if ((cancel) && (future != null))
        future.cancel(true);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }
}
