/*
 * Wraps an Android MotionEvent together with an orientation and a plane width and height.
 * Initialize fills the primary coordinates and one SAMotionPointer per pointer, passing each
 * coordinate through privateNormalizeCoordinates, while action, pressure, orientation and tilt are
 * read straight from the wrapped event.
 */
package com.talraro.unitelavie.performshare;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class SAMotionEvent {
	private final int mCurrentOrientation;
	private final int mMotionPlaneWidth;
	private final int mMotionPlaneHeight;
	private final MotionEvent mEvent;
	private int mPrimaryX;
	private int mPrimaryY;

	private final List<SAMotionPointer> mPointerList;

	public SAMotionEvent(MotionEvent event, int currentOrientation, int boardWidth, int boardHeight) {


		mCurrentOrientation = currentOrientation;
		mPointerList = new ArrayList<SAMotionPointer>();
		mEvent = event;
		mMotionPlaneWidth = boardWidth;
		mMotionPlaneHeight = boardHeight;
	}

	/**
	 * Must run before getX, getY or getPointerList, which otherwise return 0, 0 and an empty list.
	 * A second call appends another full set of pointers to the same list.
	 */
	public void Initialize() {

		Point point = privateNormalizeCoordinates((int)mEvent.getX(), (int)mEvent.getY());
		mPrimaryX = point.x;
		mPrimaryY = point.y;

		// List position i matches the event's pointer index i, and the pointer id is stored
		// alongside because ids need not equal indexes.
		for ( int i = 0; i < mEvent.getPointerCount(); i++ ){

			Point p = privateNormalizeCoordinates((int)mEvent.getX(i), (int)mEvent.getY(i));
			mPointerList.add(new SAMotionPointer(mEvent.getPointerId(i), p));
		}
	}

	public int getAction() {
		return mEvent.getAction();
	}

	public int getX() {
		return mPrimaryX;
	}

	public int getY() {

		return mPrimaryY;
	}

	/**
	 * This is the id at pointer index 0, read from the event each call.
	 */
	public int getMainPointerId() {
		return mEvent.getPointerId(0);
	}

	/**
	 * Returns the live list, so changes made by callers affect this event.
	 */
	public List<SAMotionPointer> getPointerList() {
		return mPointerList;
	}

	public float getPressure() {
		return mEvent.getAxisValue(MotionEvent.AXIS_PRESSURE);
	}

	/**
	 * Reads the event's AXIS_ORIENTATION value, not the orientation passed to the constructor.
	 */
	public float getOrientation() {
		return mEvent.getAxisValue(MotionEvent.AXIS_ORIENTATION);
	}

	public float getTilt() {
		return mEvent.getAxisValue(MotionEvent.AXIS_TILT);
	}

	// Private Methods
	private Point privateNormalizeCoordinates(int x, int y) {
		return new Point(0, 0);
	}
};
