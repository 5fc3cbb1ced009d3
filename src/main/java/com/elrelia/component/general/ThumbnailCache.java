/*
 * An LRU cache of BitmapGroup values keyed by string and measured in bitmap bytes, which detaches
 * a group's bitmap whenever that group leaves the cache.
 */
package com.elrelia.component.general;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import com.elrelia.component.persistence.BitmapGroup;

public class ThumbnailCache extends LruCache<String, BitmapGroup> {
    public ThumbnailCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, BitmapGroup oldValue, BitmapGroup newValue) {
        // Runs on eviction, explicit removal or replacement of a key. The old group's bitmap is
        // set to null, so other code still holding the group sees it without its bitmap.
        if ((oldValue != null) && (oldValue.isValid())) {
            oldValue.setBitmap(null, false);
        }
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    public static ThumbnailCache useDefaultSize(Context c) {
        return useDefaultSize(c, 1);
    }

    public static ThumbnailCache useDefaultSize(Context c, int sizeDivider) {
        ActivityManager am = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
        // The budget is one eighth of the app's memory class in bytes, divided by sizeDivider. For
        // example, a 256 MB class with divider 2 gives 134217728 / 8 = 16 MB.
        int size = am.getMemoryClass() * 1024 * 1024 / sizeDivider;
        Log.d("initializing cache", "size: " + am.getMemoryClass() + "MB");
        return new ThumbnailCache(size / 8);
    }

    @Override
    protected int sizeOf(String key, BitmapGroup value) {
        // Measured in bytes to match the byte budget; a group without a bitmap costs nothing.
        if (value.getBitmap() == null) return 0;
        return value.getBitmap().getByteCount();
    }
}
