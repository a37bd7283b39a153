package net.mitatia.andcad_lite;

import java.util.EventObject;

public class CADEvent extends EventObject 
{
	
	public static final int SET_DRAWING_SCALE	= 1;
	public static final int STATUS_BAR_UPDATE	= 2;
	public static final int TOOL_CHANGED = 3;
	public static final int TEXT_EDIT = 4;
	public static final int NOTE_EDIT = 5;
	
	public static final int DEMO_DXF_SIZE = 99;
	
	public int type;
	public int intData;
	public String stringData;
	
	// First argument is always a reference to the event source.
	public CADEvent(Object source, int ID)
	{
		// Constructor of parent
		super(source);
		type = ID;
	}
	
	public CADEvent(Object source, int ID, int iData)
	{
		// Constructor of parent
		super(source);
		type = ID;
		intData = iData;
	}
	
	public CADEvent(Object source, int ID, String sData)
	{
		// Constructor of parent
		super(source);
		type = ID;
		stringData = sData;
	}
	
	public CADEvent(Object source, int ID, int iData, String sData)
	{
		// Constructor of parent
		super(source);
		type = ID;
		intData = iData;
		stringData = sData;
	}

}
