/*
 * Looks up the multi-pointer MotionEvent methods and constants by reflection once, when the class
 * loads, so the code still runs where they are absent. canPinchZoom turns true only after all five
 * lookups succeed; any failure leaves it false. The getX and getY wrappers then return -1 without
 * touching the event.
 */
package net.mitatia.andcad_lite;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public class Compatibility 
{	
	
	/**
	 * These stay -1 until found; a failure part way through can leave some set while canPinchZoom
	 * is false.
	 */
	public static int ACTION_POINTER_DOWN = -1;
	public static int ACTION_POINTER_UP = -1;
	public static int ACTION_MASK = -1;
	public static boolean canPinchZoom = false;
	
	private static Method mMotionEvent_getX;
	private static Method mMotionEvent_getY;
	
	static
	{
		initCompatibility();
	};
	private static void initCompatibility()	
	{
		try 
		{
			mMotionEvent_getX = MotionEvent.class.getMethod("getX", 
					new Class[] {Integer.TYPE});
			mMotionEvent_getY = MotionEvent.class.getMethod("getY", 
					new Class[] {Integer.TYPE});
			ACTION_POINTER_DOWN = MotionEvent.class.getField("ACTION_POINTER_DOWN").getInt(null);
			ACTION_POINTER_UP = MotionEvent.class.getField("ACTION_POINTER_UP").getInt(null);
			ACTION_MASK = MotionEvent.class.getField("ACTION_MASK").getInt(null);
			canPinchZoom = true;
		} catch (NoSuchMethodException nsme) {
			canPinchZoom = false;
		} catch (NoSuchFieldException nsfe) {
			canPinchZoom = false;
		} catch (IllegalArgumentException iae) {
			canPinchZoom = false;
		} catch (SecurityException se) {
			canPinchZoom = false;
		} catch (IllegalAccessException iae) {
			canPinchZoom = false;
		}

	}
	/**
	 * Reflection hands back a boxed value, turned back into a float through its string form; any
	 * failure during the call yields -1.
	 */
	private static float invokeGetX(MotionEvent event, int index) {
		float x = -1;
		try {
			Object orig = mMotionEvent_getX.invoke(event, index);
			x = Float.valueOf(orig.toString());
		} catch (Exception ex) {
		}
		return x;
	}
	public float getX(MotionEvent event, int index) {
		if (canPinchZoom)
			return invokeGetX(event, index);
		return -1;
	}
	private static float invokeGetY(MotionEvent event, int index) {
		float y = -1;
		try {
			Object orig = mMotionEvent_getY.invoke(event, index);
			y = Float.valueOf(orig.toString());
		} catch (Exception ex) {
		}
		return y;
	}
	public float getY(MotionEvent event, int index) {
		if (canPinchZoom)
			return invokeGetY(event, index);
		return -1;
	}
}
