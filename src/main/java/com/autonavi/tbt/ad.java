package com.autonavi.tbt;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ad
{
  private static ad a = null;
  private af.a d = new ae(this);
  private ConcurrentHashMap<af, Future<?>> c = new ConcurrentHashMap();
  private ExecutorService b;

  private ad(int threadCount)
  {
    try
    {
      this.b = Executors.newFixedThreadPool(threadCount);
      return;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  public static synchronized ad a(int threadCount)
  {
    if (a == null)
      a = new ad(threadCount);
    return a;
  }

  public static synchronized void a()
  {
    try
    {
      a.b();
      a = null;
      return;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  private void b()
  {
    try
    {
      Iterator iterator = this.c.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        af task = (af)entry.getKey();
        Future future = (Future)this.c.get(task);
        if (future != null)
          try
          {
            future.cancel(true);
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }
      }
      this.c.clear();
      this.b.shutdown();
      return;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  private synchronized boolean b(af task)
  {
    boolean submitted = false;
    try
    {
      submitted = this.c.containsKey(task);
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
    return submitted;
  }

  private synchronized void a(af task, Future<?> future)
  {
    try
    {
      this.c.put(task, future);
      return;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }

  public synchronized void a(af task)
    throws k
  {
    try
    {
      if (!b(task))
      {
        task.k = this.d;
        Future future = this.b.submit(task);
        if (future != null)
          a(task, future);
      }
      return;
    }
    catch (Throwable throwable)
    {
      throw new k("thread pool has exception");
    }
  }

  // Lets the listener in this package remove a finished task
  static void access$2200(ad pool, af task, boolean cancel)
  {
    pool.a(task, cancel);
  }

  private synchronized void a(af task, boolean cancel)
  {
    try
    {
      Future future = (Future)this.c.remove(task);
      if ((cancel) && (future != null))
        future.cancel(true);
      return;
    }
    catch (Throwable throwable)
    {
      throwable.printStackTrace();
    }
  }
}
