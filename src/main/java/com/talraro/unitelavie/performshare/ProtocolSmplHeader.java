/*
 * Packs and unpacks a fixed 128-byte binary record held in one byte array, with a header type at
 * bytes 0..3 and a byte count at bytes 4..7 shared by every message kind. Each accessor wraps a
 * window of that array at a constant offset and width and hands it to SAUtilByteBuffer to read or
 * write one int, short, float or byte, so values live only in the array. From byte 8 on, the
 * offset groups overlap: the frame buffer, cursor, mouse, keyboard, touch, pen, ping, rotation and
 * version/resolution layouts all reuse the same bytes, so one array holds one layout's values at a
 * time. Values are either written with setters and the array taken with getByteArrayData, or an
 * array is installed with setByteArrayData and read with the getters of the matching layout.
 */
package com.talraro.unitelavie.performshare;

import java.nio.ByteBuffer;

public class ProtocolSmplHeader {
    // Vars
	private byte[] mRaw;

	/**
	 * Returns the backing array itself rather than a copy, so later setter calls change bytes the
	 * caller already holds, and writes through that reference change what the getters read.
	 */
	public byte[] getByteArrayData() {
		return mRaw;
	}
	
	/**
	 * Replaces the backing array by reference. ByteBuffer.wrap throws IndexOutOfBoundsException
	 * when offset plus width exceeds the array length, and NullPointerException on null, so an
	 * array shorter than 128 bytes only supports the fields that fit inside it.
	 */
	public void setByteArrayData( byte[] arrayByteData ) {
		mRaw = arrayByteData;
	}

	/**
	 * Only offsets 0 and 4 are common to all layouts; every group below starts again at 8.
	 */
	private static final int
	OFFSET_HEADER_TYPE				= 0;
	private static final int
	OFFSET_COUNT_BYTE_FF_HEADER 	= 4;

	/**
	 * The ID_ offsets form one layout that runs from byte 8 to the end of the 128-byte array.
	 */
	private static final int
	OFFSET_ID_PROTOCOL_VERSION_MAJOR = 8;

	private static final int
	OFFSET_ID_PROTOCOL_VERSION_MINOR = 12;

	private static final int
	OFFSET_ID_CLIENT_TYPE			= 16;

	private static final int
	OFFSET_ID_OS_TYPE				= 20;

	private static final int
	OFFSET_ID_COMPRESSION_TYPE		= 24;

	private static final int
	OFFSET_ID_COMPRESSION_INFO_TJSAMP	= 28;

	private static final int
	OFFSET_ID_COMPRESSION_INFO_QUALITY	= 32;

	/**
	 * The count at 48..51 is followed by two lists of nine 4-byte entries: X at 52..87 (52 + 36 =
	 * 88) and Y at 88..123 (88 + 36 = 124), leaving 124..127 for the licensing field.
	 */
	private static final int
	OFFSET_ID_RESOLUTION_COUNT		= 48;

	private static final int
	OFFSET_ID_RESOLUTION_LIST_X		= 52;

	private static final int
	OFFSET_ID_RESOLUTION_LIST_Y		= 88;

	private static final int
	OFFSET_ID_LICENSING_INFO		= 124;
	
	/**
	 * These two are 2-byte fields at 44..45 and 46..47, sitting between the quality field (32..35)
	 * and the resolution count (48).
	 */
	private static final int
	OFFSET_ID_FRAME_RATE_LIMITATION	= 44;
	
	private static final int
	OFFSET_ID_CLIENT_FEATURE_FLAG	= 46;

	/**
	 * The ping option occupies bytes 12..15, the same bytes as the protocol minor version and
	 * several other layouts' fields; the ping interval sits at 8.
	 */
	private static final int
	OFFSET_PING_OPTION					= 12;
	
	private static final int
	OFFSET_V_IS_VISIBLE					= 8;
	
	/**
	 * The frame buffer layout covers bytes 8..71: size, pitch and format at 8..23, the update
	 * rectangle at 24..39, compression details at 40..63, fragment info at 64 and the compressed
	 * byte count at 68.
	 */
	private static final int
	OFFSET_FB_WIDTH						= 8;

	private static final int
	OFFSET_FB_HEIGHT					= 12;

	private static final int
	OFFSET_FB_PITCH						= 16;

	private static final int
	OFFSET_FB_FORMAT					= 20;

	private static final int
	OFFSET_FB_RECT_LEFT					= 24;

	private static final int
	OFFSET_FB_RECT_TOP					= 28;

	private static final int
	OFFSET_FB_RECT_RIGHT				= 32;

	private static final int
	OFFSET_FB_RECT_BOTTOM				= 36;

	private static final int
	OFFSET_FB_COMPRESSION_TYPE			= 40;

	private static final int
	OFFSET_FB_COMPRESSION_INFO_TJSAMP	= 44;

	private static final int
	OFFSET_FB_COMPRESSION_INFO_QUALITY	= 48;
	
	static int
	OFFSET_FB_COMPRESSION_INFO_RES1		= 52;
	
	static int
	OFFSET_FB_COMPRESSION_INFO_RES2		= 56;

	static int
	OFFSET_FB_COMPRESSION_INFO_RES3		= 60;
	
	private static final int
	OFFSET_FB_FRAGMENT_INFO				= 64;

	static int
	OFFSET_FB_COUNT_BYTE_COMRESSED		= 68;
	
	/**
	 * The cursor bitmap layout covers bytes 8..35, reusing the same positions as the frame buffer
	 * size, pitch and format.
	 */
	private static final int
	OFFSET_CB_WIDTH						= 8;

	private static final int
	OFFSET_CB_HEIGHT					= 12;

	private static final int
	OFFSET_CB_PITCH						= 16;

	private static final int
	OFFSET_CB_XHOT						= 20;

	private static final int
	OFFSET_CB_YHOT						= 24;

	private static final int
	OFFSET_CB_FLAGS						= 28;

	static int
	OFFSET_CB_RESERVED1					= 32;
	
	private static final int
	OFFSET_DISPLAYROTATION_ROTATION		= 8;
	
	/**
	 * The cursor position layout puts x, y and the show value at 8, 12 and 16.
	 */
	private static final int
	OFFSET_CP_X							= 8;

	private static final int
	OFFSET_CP_Y							= 12;

	private static final int
	OFFSET_CP_SHOW						= 16;

	static int
	OFFSET_CP_RESERVED1					= 20;

	static int
	OFFSET_CP_RESERVED2					= 24;
	
	/**
	 * The mouse layout uses five 4-byte fields at 8..27.
	 */
	private static final int
	OFFSET_INPUT_MOUSE_X				= 8;

	private static final int
	OFFSET_INPUT_MOUSE_Y				= 12;

	private static final int
	OFFSET_INPUT_MOUSE_BUTTON_DATA		= 16;

	private static final int
	OFFSET_INPUT_MOUSE_BUTTON_FLAGS		= 20;

	private static final int
	OFFSET_INPUT_MOUSE_FLAGS			= 24;
	
	/**
	 * The keyboard layout uses 4-byte fields at 8..23, with a reserved slot at 24.
	 */
	private static final int
	OFFSET_INPUT_KEYBOARD_VKEYCODE			= 8;

	private static final int
	OFFSET_INPUT_KEYBOARD_SCANCODE			= 12;

	private static final int
	OFFSET_INPUT_KEYBOARD_FLAGS				= 16;

	private static final int
	OFFSET_INPUT_KEYBOARD_TIME				= 20;

	static int
	OFFSET_INPUT_KEYBOARD_RESERVED			= 24;
	
	/**
	 * The 4-byte flags slot at 24 is split by setTouchFlag into two shorts. Contact records start
	 * at 36 in 12-byte steps, after the additional-contact count at 32.
	 */
	private static final int OFFSET_INPUT_TOUCH_X = 8;
	private static final int OFFSET_INPUT_TOUCH_Y = 12;
	private static final int OFFSET_INPUT_TOUCH_RESOLUTION_X = 16;
	private static final int OFFSET_INPUT_TOUCH_RESOLUTION_Y = 20;
	private static final int OFFSET_INPUT_TOUCH_FLAGS = 24;
	private static final int OFFSET_INPUT_TOUCH_TIMESTAMP = 28;
	private static final int OFFSET_INPUT_TOUCH_COUNT_CONTACT_ADDITIONAL = 32;
	private static final int OFFSET_INPUT_TOUCH_MULTITOUCH_START = 36;

	/**
	 * In memory order the pen layout runs resolution X, resolution Y, X, Y, tilt X, tilt Y,
	 * pressure, contact, eraser, barrel and reserved. Pressure sits at 32, after the two tilt
	 * fields at 24 and 28.
	 */
	private static final int
	OFFSET_INPUT_PEN_RESOLUTION_X		= 8;

	private static final int
	OFFSET_INPUT_PEN_RESOLUTION_Y		= 12;

	private static final int
	OFFSET_INPUT_PEN_X					= 16;

	private static final int
	OFFSET_INPUT_PEN_Y					= 20;

	private static final int
	OFFSET_INPUT_PEN_PRESSURE			= 32;

	private static final int
	OFFSET_INPUT_PEN_TILT_X				= 24;

	private static final int
	OFFSET_INPUT_PEN_TILT_Y				= 28;

	private static final int
	OFFSET_INPUT_PEN_CONTACT			= 36;

	private static final int
	OFFSET_INPUT_PEN_ERASER				= 40;

	private static final int
	OFFSET_INPUT_PEN_BARREL_PRESSED		= 44;

	private static final int
	OFFSET_INPUT_PEN_RESERVED			= 48;
	
	private static final int
	OFFSET_PING_INTERVAL_COUNT_SECONDS	= 8;
	
	
    /**
     * Java zero-fills the new array, so any field never set reads as 0; on a fresh header
     * getHeaderType returns 0 and getCompressionType returns 0.
     */
    public ProtocolSmplHeader() {
    	mRaw = new byte[128];
    }

	public void
	setHeaderType( int headerType ) {
		// The wrapped buffer is a view with position at the offset and limit at offset + 4, and
		// writes go straight into mRaw.
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_HEADER_TYPE, 4);
		SAUtilByteBuffer.setSignedInt(bb, headerType);
	}

	/**
	 * Passes through 0 to 6, 8 and 14 and maps every other stored value to 15; for example stored
	 * 7 returns 15 while stored 14 returns 14. getHeaderTypeOrdinal gives the unmapped value.
	 */
	public int
	getHeaderType() {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_HEADER_TYPE, 4);
		int value = SAUtilByteBuffer.getSignedInt(bb);
		switch (value) {
		case 8:
			return 8;
		case 14:
			return 14;
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 6:
			return 6;
		}
		return 15;
	}
	
	/**
	 * Returns the raw stored int, including values that getHeaderType would collapse to 15.
	 */
	public int
	getHeaderTypeOrdinal() {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_HEADER_TYPE, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}

	/**
	 * Bytes 4..7, shared by every layout like the header type.
	 */
	public void
	setCountByteDataFollowingHeader( int count ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_COUNT_BYTE_FF_HEADER, 4);
		SAUtilByteBuffer.setSignedInt(bb, count);
	}

	public int
	getCountByteDataFollowingHeader() {
		ByteBuffer bb = ByteBuffer.wrap( mRaw, ProtocolSmplHeader.OFFSET_COUNT_BYTE_FF_HEADER, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}

	public void
	setProtocolVersionNumberMajor( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_PROTOCOL_VERSION_MAJOR, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setProtocolVersionNumberMinor( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_PROTOCOL_VERSION_MINOR, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setClientType( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_CLIENT_TYPE, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setOSType( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_OS_TYPE, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setCompressionTypeDesired( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_COMPRESSION_TYPE, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setSubsampling( int value ) {
		ByteBuffer bb= ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_COMPRESSION_INFO_TJSAMP, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setQuality( int value ) {
		ByteBuffer bb= ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_COMPRESSION_INFO_QUALITY, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setResolutionsListCount( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_RESOLUTION_COUNT, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	/**
	 * Always writes exactly nine entries, x[0] to x[8], at 52, 56, … 84, whatever count
	 * setResolutionsListCount stored. An array shorter than nine throws
	 * ArrayIndexOutOfBoundsException after the earlier entries were already written, and entries
	 * past index 8 are ignored.
	 */
	public void
	setResolutionX(int[] x) {
		int offset= ProtocolSmplHeader.OFFSET_ID_RESOLUTION_LIST_X;
		for( int i = 0; i < 9; i++ ) {
			ByteBuffer bb = ByteBuffer.wrap(mRaw, offset, 4);
			SAUtilByteBuffer.setSignedInt(bb, x[ i ] );
			offset+= 4;
		}
	}

	/**
	 * Same nine-entry rule as setResolutionX, writing y[0] to y[8] into bytes 88..123.
	 */
	public void
	setResolutionY(int[] y) {
		int offset= ProtocolSmplHeader.OFFSET_ID_RESOLUTION_LIST_Y;
		for( int i = 0; i < 9; i++ ) {
			ByteBuffer bb = ByteBuffer.wrap(mRaw, offset, 4);
			SAUtilByteBuffer.setSignedInt(bb, y[ i ]);
			offset+= 4;
		}
	}

	public void
	setLicensingInformation( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_LICENSING_INFO, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}
	
	/**
	 * Only two bytes are wrapped, so the short fills 44..45 and leaves the client feature flag at
	 * 46..47 untouched.
	 */
	public void 
	setFrameRateLimitation(short limit) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_FRAME_RATE_LIMITATION, 2);
		SAUtilByteBuffer.setShort(bb, limit);
	}
	
	public void 
	setClientFeatureFlag(short flags) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_ID_CLIENT_FEATURE_FLAG, 2);
		SAUtilByteBuffer.setShort(bb, flags);
	}
	
	/**
	 * Takes a long but stores it in the four bytes 12..15 through the unsigned-int write.
	 */
	public void
	setPingOption(long option) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_PING_OPTION, 4);
		SAUtilByteBuffer.setUnsignedInt(bb, option);
	}
	
	/**
	 * The frame buffer getters read bytes 8 onward as that layout; the same bytes are read by
	 * getVisibility, getCursorWidth and getCursorPosX, so the result only has meaning when the
	 * array holds a frame buffer record.
	 */
	public int
	getFrameBufferWidth() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_WIDTH, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getFrameBufferHeight() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_HEIGHT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getFrameBufferPitch() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_PITCH, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getFrameBufferFormat() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_FORMAT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getUpdateRectLeft() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_RECT_LEFT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getUpdateRectTop() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_RECT_TOP, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getUpdateRectRight() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_RECT_RIGHT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getUpdateRectBottom() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_RECT_BOTTOM, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	/**
	 * Stored values 0 to 5 pass through, and any other value, for example -1 or 9, returns 6.
	 */
	public int
	getCompressionType() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_COMPRESSION_TYPE, 4);
		int value = SAUtilByteBuffer.getSignedInt(bb);
		switch (value) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		}
		return 6;
	}
	
	/**
	 * Stored 0, 1, 3, 4 and 5 pass through, and everything else returns 2, so stored 2 and stored
	 * 9 both give 2.
	 */
	public int
	getJpegSubsampling() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_COMPRESSION_INFO_TJSAMP, 4);
		int value = SAUtilByteBuffer.getSignedInt(bb);
		switch (value) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		}
		return 2;
	}
	
	public int
	getJpegQuality() 
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_COMPRESSION_INFO_QUALITY, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}

	public int
	getFragmentInfo()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_FB_FRAGMENT_INFO, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	/**
	 * Reads bytes 8..11, the same bytes as getFrameBufferWidth and getCursorPosX.
	 */
	public int
	getVisibility()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_V_IS_VISIBLE, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorPosX()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CP_X, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorPosY()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CP_Y, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorVisible()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CP_SHOW, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorWidth()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CB_WIDTH, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorHeight()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CB_HEIGHT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorPitch()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CB_PITCH, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int 
	getCursorXhot()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CB_XHOT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorYhot()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CB_YHOT, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	public int
	getCursorFlags()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_CB_FLAGS, 4);
		return SAUtilByteBuffer.getSignedInt(bb);
	}
	
	/**
	 * Reads bytes 8..11 through the unsigned-int read and returns a long, as getPingOption does
	 * for 12..15.
	 */
	public long
	getPingIntervalCountSeconds()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_PING_INTERVAL_COUNT_SECONDS, 4);
		return SAUtilByteBuffer.getUnsignedInt(bb);
	}
	
	public long
	getPingOption()
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_PING_OPTION, 4);
		return SAUtilByteBuffer.getUnsignedInt(bb);
	}
	
	public void
	setRotation(int value)
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_DISPLAYROTATION_ROTATION, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setMouseX(int value)
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_MOUSE_X, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setMouseY(int value)
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_MOUSE_Y, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setMouseButtonData(int value)
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_MOUSE_BUTTON_DATA, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setMouseButtonFlag(int value)
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_MOUSE_BUTTON_FLAGS, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setMouseFlag(int value)
	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_MOUSE_FLAGS, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public  void
	setKeyboardVKeyCode(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_KEYBOARD_VKEYCODE, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setKeyboardScanCode(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_KEYBOARD_SCANCODE, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setKeyboardFlags(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_KEYBOARD_FLAGS, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setKeyboardTime(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_KEYBOARD_TIME, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setTouchX (int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_X, 4);
		SAUtilByteBuffer.setSignedInt( bb, value );
	}

	public void
	setTouchY (int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_Y, 4);
		SAUtilByteBuffer.setSignedInt( bb, value );
	}

	public void
	setTouchResX (int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_RESOLUTION_X, 4);
		SAUtilByteBuffer.setSignedInt( bb, value );
	}

	public void
	setTouchResY (int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_RESOLUTION_Y, 4);
		SAUtilByteBuffer.setSignedInt( bb, value );
	}

	/**
	 * Puts the flag in bytes 24..25 and the mask in 26..27. Each cast keeps only the low 16 bits,
	 * so 0x12345 is stored as 0x2345.
	 */
	public void
	setTouchFlag ( int flag, int mask ) {
		ByteBuffer bbF = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_FLAGS, 2);
		ByteBuffer bbM = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_FLAGS + 2, 2);
		SAUtilByteBuffer.setShort(bbF, (short)flag);
		SAUtilByteBuffer.setShort(bbM, (short)mask);
	}
	
	public void
	setTimeStamp( int time )	{
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_TIMESTAMP, 4);
		SAUtilByteBuffer.setSignedInt( bb, time );
	}
	
	/**
	 * Stored as given; nothing here checks it against how many contact records were written.
	 */
	public void
	setTouchCountContactsAdditional ( int value ) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, ProtocolSmplHeader.OFFSET_INPUT_TOUCH_COUNT_CONTACT_ADDITIONAL, 4);
		SAUtilByteBuffer.setSignedInt( bb, value );
	}

	/**
	 * Each contact takes 12 bytes: x at +0, y at +4, flags at +8 and id at +10. Index 2 gives 36 +
	 * 24 = 60, so x fills 60..63, y 64..67, flags 68..69 and id 70..71. Indexes 0 to 6 fit in 128
	 * bytes; index 7 starts at 120 and its flags wrap at 128 throws IndexOutOfBoundsException
	 * after x and y were written.
	 */
	public void
	setTouchContactDataMultiTouch( int index, ProtocolNetSmplTouchContactData data ) {
		int offs = OFFSET_INPUT_TOUCH_MULTITOUCH_START + ( index * 12 );
		
		
		ByteBuffer bbX = ByteBuffer.wrap(mRaw, offs + 0, 4);
		SAUtilByteBuffer.setSignedInt( bbX, data.getCoordX() );
		
		ByteBuffer bbY = ByteBuffer.wrap(mRaw, offs + 4, 4);
		SAUtilByteBuffer.setSignedInt( bbY, data.getCoordY() );
		
		ByteBuffer bbF = ByteBuffer.wrap(mRaw, offs + 8, 2);
		ByteBuffer bbID = ByteBuffer.wrap(mRaw, offs + 10, 2);
		
		// The casts keep the low 16 bits, so an id of 70000 is stored as 4464 (70000 − 65536).
		SAUtilByteBuffer.setShort(bbF, (short)data.getFlags());
		SAUtilByteBuffer.setShort(bbID, (short)data.getId());

	}

	/**
	 * Pen coordinates are stored as floats, while the touch coordinates are ints.
	 */
	public void
	setPenX(float value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_X, 4);
		SAUtilByteBuffer.setFloat(bb, value);
	}
	
	public void
	setPenY(float value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_Y, 4);
		SAUtilByteBuffer.setFloat(bb, value);
	}
	
	public void
	setPenResX(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_RESOLUTION_X, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}
	
	public void
	setPenResY(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_RESOLUTION_Y, 4);
		SAUtilByteBuffer.setSignedInt(bb, value);
	}

	public void
	setPenPressure(float value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_PRESSURE, 4);
		SAUtilByteBuffer.setFloat(bb, value);
	}

	public void
	setPenTiltX(float value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_TILT_X, 4);
		SAUtilByteBuffer.setFloat(bb, value);
	}
	
	public void
	setPenTiltY(float value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_TILT_Y, 4);
		SAUtilByteBuffer.setFloat(bb, value);
	}
	
	/**
	 * Only the single byte at 36 is written, so bytes 37..39 keep their earlier contents. The cast
	 * keeps the low 8 bits, so 257 stores 1.
	 */
	public void
	setPenIsContact(int value) {
		ByteBuffer bb = ByteBuffer.wrap(mRaw, OFFSET_INPUT_PEN_CONTACT, 1);
		SAUtilByteBuffer.setSignedByte(bb, (byte)value);
	}
};
