/*
 * Immutable record of one touch contact's id, x and y coordinates and flags, set once in the
 * constructor; setTouchContactDataMultiTouch in ProtocolSmplHeader packs it into a 12-byte slot.
 */
package com.talraro.unitelavie.performshare;

public class
ProtocolNetSmplTouchContactData {
	private int id;
	private int coordX;
	private int coordY;
	private int flags;
	
	public 
	ProtocolNetSmplTouchContactData( int id, int coord_x, int coord_y, int flag ) {
		this.id		= id;
		this.coordX	= coord_x;
		this.coordY	= coord_y;
		this.flags	= flag;
	}
	
	public int
	getId() {
		return id;
	}
	
	public int
	getCoordX() {
		return coordX;
	}
	
	public int
	getCoordY() {
		return coordY;
	}
	
	public int
	getFlags() {
		return flags;
	}
};
