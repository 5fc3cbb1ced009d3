/*
 * Base for touch handlers that take over an image view for a while. The constructor saves the
 * current touch listener, installs itself and re-renders without lens corrections. done() reverses
 * these steps and also clears the draw listener.
 */
package com.elrelia.component.view.modules;

import android.view.View;

import com.elrelia.component.view.ExtendedImageView;

public abstract class LayerTouchListener implements View.OnTouchListener{
	
	protected ExtendedImageView imageView;
	private View.OnTouchListener oldListener;
	
	
	public LayerTouchListener(ExtendedImageView v) {
		imageView=v;
		oldListener=imageView.getOnTouchListener();
		imageView.setOnTouchListener(this);
		
		imageView.getXMPConverter().setRenderLensCorrections(false);
		imageView.renderXMP();
		
	}
	
	protected void done() {
		imageView.setOnTouchListener(oldListener);
		imageView.setOnDrawListener(null);
		imageView.getXMPConverter().setRenderLensCorrections(true);
		imageView.renderXMP();
		
	}

}
