package com.elrelia.component.Threading;

import android.view.View;

/**
 * AdapterTask is a utility class for AdapterRunnables
 */
public abstract class AdapterTask implements AdapterRunnable {
	/**
	 * Position this task was created for; the view's tag is set to the same value, and the next
	 * task built for that view overwrites it.
	 */
	private View view;
	private int listPosition;
	private ThreadExecutor executor;
	private int pos;
	
	/**
	 * Creates a new AdapterTask, a runnable to be added to a ThreadExecutor queue
	 * @param v The view that should invoke this AdapterTask
	 * @param pos The position in the list
	 */
	public AdapterTask (View v, int pos) {
		view = v;
		listPosition = pos;
		v.setTag(pos);
	}
	
	/**
	 * Checks if the Runnable is valid. Can be compared to the View's tag.
	 * @return If the Runnable is valid.
	 */
	public boolean isValid() {
		// Position 0 counts as valid only while the view's tag still holds 0.
		if(listPosition == 0) return Integer.valueOf(0).equals(view.getTag());
		return (Integer)view.getTag() == listPosition;
	}
	
	
	private float getPriority() {
		// Requires setPosition first. Later submissions score higher, e.g. submission 3 of 10
		// gives 0.3.
		return (float)pos / executor.getMaxPos();
	}
	
	@Override
	public void run() {
		if(isValid())
			onExecute();
	}

	@Override
	public int compareTo(Object another) {
		int r = 0;
		if(another instanceof AdapterTask) {
			AdapterTask a = (AdapterTask)another;
			// The higher priority (the newer task) sorts first, so the newest work runs first.
			// This never returns 0 for two AdapterTasks; any other type compares as 0.
			if(getPriority() < a.getPriority()) r = 1;
			else r = -1;
		}
		return r;
	}

	@Override
	public void setPosition(ThreadExecutor e, int p) {
		pos = p;
		executor = e;
	}
	
	/**
	 * This method will only run when the AdapterRunnable is valid.
	 */
	public abstract void onExecute();
}
