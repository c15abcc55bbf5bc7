/*
 * Pairs a pointer id with its point, as built in SAMotionEvent.Initialize; both fields are public
 * and can be reassigned.
 */
package com.talraro.unitelavie.performshare;

import android.graphics.Point;

public class SAMotionPointer {
	public 	int pointerId;
	public 	Point  point;
	
	public 
	SAMotionPointer( int pointer_id, Point point ) {
		this.pointerId = pointer_id;
		this.point = point;
	}
}
