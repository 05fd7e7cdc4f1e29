package com.autonavi.tbt;

class ae
  implements af.a
{
  final ad a;

  ae(ad pool)
  {
    this.a = pool;
  }

  @Override
  public void a(af task)
  {
  }

  @Override
  public void b(af task)
  {
    ad.access$2200(this.a, task, false);
  }
}
