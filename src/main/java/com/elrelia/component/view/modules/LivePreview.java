/*
 * Base for previews that draw on an image view through its draw listener. Subclasses call setView
 * so that stopPreview can remove the listener.
 */
package com.elrelia.component.view.modules;

import com.elrelia.component.view.ExtendedImageView;

public abstract class LivePreview {
	
	public static final float LINE_WIDTH=2;
	
	private ExtendedImageView imageView;
	
	protected void setView(ExtendedImageView iv){
		imageView=iv;
	}
	
	public void stopPreview(){
		imageView.setOnDrawListener(null);
	}
	
	
	
}
