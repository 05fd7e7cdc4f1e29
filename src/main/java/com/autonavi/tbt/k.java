package com.autonavi.tbt;

/** Thrown by the pool ad when a task cannot be submitted. */
public class k extends Exception {
	public k(String message) {
		super(message);
	}
}
