package com.autonavi.tbt;

/**
 * A task for the pool ad: run() tells the listener k that it starts, does the work, then tells k
 * that it ended.
 */
public abstract class af implements Runnable {
	public a k;

	public interface a {
		void a(af task);

		void b(af task);
	}

	@Override
	public void run() {
		k.a(this);
		try {
			a();
		} finally {
			k.b(this);
		}
	}

	/** The work of the task. */
	public abstract void a();
}
