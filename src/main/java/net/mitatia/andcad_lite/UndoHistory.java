package net.mitatia.andcad_lite;

import java.util.ArrayList;

/**
 * Game Undo History Class
 * Maintains a list of commands for "undo" and "redo" functionality
 */
public final class UndoHistory {

	/**
	 * Slots past maxIndex are stale redo entries; push overwrites them instead of removing them.
	 */
	private ArrayList items = new ArrayList();
	/**
	 * Position of the last applied command; -1 means there is nothing to undo.
	 */
	private int index = -1;
	private int maxIndex = -1;
	/**
	 * Counts consecutive undo or redo calls that returned null; any success or push resets it to
	 * 0.
	 */
	public  int missCount = 0;
	public  boolean saved = true;
	
	/**
	 * Push a new command onto the stack
	 * @param cmd command
	 */
	public final void push(Entity cmd){
		this.saved = false;
		// After undos, push overwrites the next slot and maxIndex drops redo. Example: push A, B,
		// C (index 2), undo twice (index 0), push D into slot 1; maxIndex is 1, so C in slot 2 can
		// no longer be redone.
		if(this.index==this.items.size()-1){
			this.items.add(cmd);
		}else{
			this.items.set(this.index+1, cmd);
		}
		this.index+=1;
		this.maxIndex = this.index;
		this.missCount=0;
	}
	
	/**
	 * Undo last command
	 * @return command
	 */
	public final Entity undo(){
		if(this.index>=0){
			this.saved = false;
			this.index-=1;
			this.missCount=0;
			// Returns the command at the old index, the one just undone.
			return (Entity)this.items.get(this.index+1);
		}else{
			this.missCount+=1;
		}
		return null;
	}
	
	/**
	 * Redo last command
	 * @return command
	 */
	public final Entity redo(){
		// Both checks are needed because the list can hold stale entries past maxIndex.
		if(this.index<this.items.size()-1 && this.index<this.maxIndex){
			this.saved = false;
			this.index+=1;
			this.missCount=0;
			return (Entity)this.items.get(this.index);
		}else{
			this.missCount+=1;
		}
		return null;
	}
	
}
