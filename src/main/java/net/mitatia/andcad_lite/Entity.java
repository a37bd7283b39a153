package net.mitatia.andcad_lite;

/**
 * Undo record. The constructor used sets type and decides which fields hold data: 0 has one id; 1
 * has shape ids, handles and a point; 2 has ids and a point; 5 has x, y and z; 7 has one id, text
 * and size.
 */
public final class Entity {
		private UndoHistory owner;

		public int type;
		public int[] ids;
		public int[] secondaryIds;
		public String text;
		public float[] points;
		public float x, y, z;
		public float size;
		
		public Entity(UndoHistory inOwner) {
			owner = inOwner;
		}
				
		public Entity(UndoHistory inOwner, int entType, int[] inIds) {
			owner = inOwner;
			type = entType;
			// Arrays are cloned so later changes by the caller do not alter the record; a null
			// array throws NullPointerException.
			ids = inIds.clone();
		}
		
		public Entity(UndoHistory inOwner, int[] shapeIds, int [] handles, float px, float py) {
			owner = inOwner;
			type = Undo.MODIFY;
			ids = shapeIds.clone();
			secondaryIds = handles.clone();
			x = px;
			y = py;
		}
		
		public Entity(UndoHistory inOwner, int[] inIds, float px, float py) {
			owner = inOwner;
			type = Undo.MOVE;
			ids = inIds.clone();
			x = px;
			y = py;
		}
		
		public Entity(UndoHistory inOwner, int entType, int[] inIds, float px, float py, float[] pts) {
			owner = inOwner;
			type = entType;
			ids = inIds.clone();
			x = px;
			y = py;
			points = pts.clone();
		}
		
		public Entity(UndoHistory inOwner, int entType, int[] inIds, int[] inSecondaryIds) {
			owner = inOwner;
			type = entType;
			ids = inIds.clone();
			secondaryIds = inSecondaryIds.clone();			
		}
		
		public Entity(UndoHistory inOwner, int inId, String txt, float sz) {
			owner = inOwner;
			type = Undo.TEXTEDIT;
			ids = new int[1];
			ids[0] = inId;
			text = txt;
			size = sz;
		}
		
		public Entity(UndoHistory inOwner, int inId) {
			owner = inOwner;
			type = Undo.ADD;
			ids = new int[1];
			ids[0] = inId;
		}
		
		public Entity(UndoHistory inOwner, float px, float py, float z) {
			owner = inOwner;
			type = Undo.PANZOOM;
			x = px;
			y = py;
			this.z = z;
		}
	}
