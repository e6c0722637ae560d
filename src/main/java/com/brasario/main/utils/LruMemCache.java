package com.brasario.main.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmap memory cache keyed by text. It uses an eighth of the memory the VM may use, and
 * counts each bitmap by its size in kilobytes.
 */
public class LruMemCache extends LruCache<String, Bitmap> {

	public LruMemCache() {
		super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
	}
}
