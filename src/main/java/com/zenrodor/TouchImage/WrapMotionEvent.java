package com.zenrodor.TouchImage;

import android.view.MotionEvent;

/**
 * Reads a MotionEvent's action and the positions of its own pointers.
 */
public class WrapMotionEvent {

	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	/**
	 * In multi-touch events the pointer index is part of this value; mask it with
	 * MotionEvent.ACTION_MASK before comparing.
	 */
	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	/**
	 * pointerIndex runs from 0 to getPointerCount() - 1 and is not a pointer ID; getX() is the
	 * same as getX(0).
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
