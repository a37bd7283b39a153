package net.mitatia.andcad_lite;

/**
 * Undo record. The constructor used sets type and decides which fields hold data: 0 has one id; 1
 * has chain ids, line ids and a point; 2 has ids and a point; 5 has x, y and z; 7 has one id, text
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
			ids = (int[]) inIds.clone();
		}
		
		public Entity(UndoHistory inOwner, int[] chainIds, int [] lineIds, float px, float py) {
			owner = inOwner;
			type = 1;
			ids = (int[]) chainIds.clone();
			secondaryIds = (int[]) lineIds.clone();
			x = px;
			y = py;
		}
		
		public Entity(UndoHistory inOwner, int[] inIds, float px, float py) {
			owner = inOwner;
			type = 2;
			ids = (int[]) inIds.clone();
			x = px;
			y = py;
		}
		
		public Entity(UndoHistory inOwner, int entType, int[] inIds, float px, float py, float[] pts) {
			owner = inOwner;
			type = entType;
			ids = (int[]) inIds.clone();
			x = px;
			y = py;
			points = (float[]) pts.clone();
		}
		
		public Entity(UndoHistory inOwner, int entType, int[] inIds, int[] pinIds) {
			owner = inOwner;
			type = entType;
			ids = (int[]) inIds.clone();
			secondaryIds = (int[]) pinIds.clone();			
		}
		
		public Entity(UndoHistory inOwner, int inId, String txt, float sz) {
			owner = inOwner;
			type = 7;
			ids = new int[1];
			ids[0] = inId;
			text = txt;
			size = sz;
		}
		
		public Entity(UndoHistory inOwner, int inId) {
			owner = inOwner;
			type = 0;
			ids = new int[1];
			ids[0] = inId;
		}
		
		public Entity(UndoHistory inOwner, float px, float py, float z) {
			owner = inOwner;
			type = 5;
			x = px;
			y = py;
			this.z = z;
		}
	}
