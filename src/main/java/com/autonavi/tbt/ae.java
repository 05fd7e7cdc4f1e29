/*
 * Listener bound to one ad pool: b takes the task off the pool's map without cancelling it, and a
 * does nothing.
 */
package com.autonavi.tbt;

class ae
  implements af.a
{
  final ad pool;

  ae(ad pool)
  {
    this.pool = pool;
  }

  @Override
  public void a(af task)
  {
  }

  @Override
  public void b(af task)
  {
    this.pool.remove(task, false);
  }
}
