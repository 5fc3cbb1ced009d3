// Stand-in for the wallpaper host's side of android.service.wallpaper.WallpaperService.Engine: a Robolectric
// shadow. On a device the system attaches the engine to a window and the SurfaceHolder it passes to
// Engine.onCreate is the one getSurfaceHolder() returns. Robolectric has no such host, so the holder given
// to onCreate is kept and returned; before that the engine's own (not yet drawable) holder is returned.
package com.elrelia.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
	@RealObject
	private WallpaperService.Engine realEngine;
	private SurfaceHolder holder;

	@Implementation
	protected void onCreate(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
	}

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return holder != null ? holder : reflector(EngineReflector.class, realEngine).getSurfaceHolder();
	}

	@ForType(WallpaperService.Engine.class)
	interface EngineReflector {
		@Direct
		SurfaceHolder getSurfaceHolder();
	}
}
