/*
 * Gives per-pointer touch coordinates and pointer action constants through reflection, so callers
 * never reference those MotionEvent members directly. A static initializer looks up getX(int),
 * getY(int) and three constants once. The class is marked supported only if all five lookups
 * succeed. getX and getY then invoke the cached methods, and return -1 when the class is
 * unsupported or when the call throws.
 */
package net.mitatia.andcad_lite;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public final class MotionEventCompat {
	// Motion Event Reference Declarations
	public static int actionPointerDown = -1;
	/**
	 * Each constant keeps -1 until the initializer reaches its own assignment, so a later failed
	 * lookup can leave earlier constants already set.
	 */
	public static int actionPointerUp = -1;
	public static int actionMask = -1;
	private static boolean supported;
	private static Method getXMethod;
	private static Method getYMethod;
	
	// Initialize Class
	static {
		try {
			getXMethod = MotionEvent.class.getMethod("getX", new Class[] { Integer.TYPE });
			getYMethod = MotionEvent.class.getMethod("getY", new Class[] { Integer.TYPE });
			actionPointerDown = MotionEvent.class.getField("ACTION_POINTER_DOWN").getInt(null);
			actionPointerUp = MotionEvent.class.getField("ACTION_POINTER_UP").getInt(null);
			actionMask = MotionEvent.class.getField("ACTION_MASK").getInt(null);
			// Reached only after all five lookups above have succeeded.
			supported = true;
		} catch (NoSuchMethodException e) {
			supported = false;
		} catch (NoSuchFieldException e) {
			supported = false;
		} catch (IllegalArgumentException e) {
			supported = false;
		} catch (SecurityException e) {
			supported = false;
		} catch (IllegalAccessException e) {
			supported = false;
		}
	}
	
	// Public method allows access to the functionality without needing to know about
	// Java reflection.
	public static float getX(MotionEvent event, int pointerIndex) {
		return supported ? invokeGetX(event, pointerIndex) : -1F;
	}
	
	// Public method allows access to the functionality without needing to know about
	// Java reflection.
	public static float getY(MotionEvent event, int pointerIndex) {
		return supported ? invokeGetY(event, pointerIndex) : -1F;
	}
	
	private static float invokeGetX(MotionEvent event, int pointerIndex) {
		float xCoord = -1f;
		try {
			// The boxed result is turned into text and parsed back; any exception leaves the -1
			// default.
			xCoord = Float.valueOf(getXMethod.invoke(event, pointerIndex).toString()).floatValue();
		} catch (Exception e) {}
		return xCoord;
	}
	
	private static float invokeGetY(MotionEvent event, int pointerIndex) {
		float yCoord = -1f;
		try {
			yCoord = Float.valueOf(getYMethod.invoke(event, pointerIndex).toString()).floatValue();
		} catch (Exception e) {}
		return yCoord;
	}
			
}
