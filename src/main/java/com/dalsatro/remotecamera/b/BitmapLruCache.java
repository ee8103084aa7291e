/*
 * Caches bitmaps under keys of type T in an LruCache bounded by total bytes, and fills misses
 * through the subclass's load. get returns a cached bitmap if there is one, else calls load and
 * stores any non-null result; a null from load is not cached, so the next get calls load again.
 */
package com.dalsatro.remotecamera.b;

import android.graphics.Bitmap;
import android.util.LruCache;

public abstract class BitmapLruCache<T> {
    protected LruCache<T, Bitmap> cache;

    /**
     * maxSize counts bytes because sizeOf returns getByteCount; e.g. 4194304 fits one 1024x1024
     * ARGB_8888 bitmap at 4 bytes per pixel.
     */
    public BitmapLruCache(int maxSize) {
        this.cache = new LruCache<T, Bitmap>(maxSize) {


            protected int byteSize(T key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected int sizeOf(T key, Bitmap value) {
                return byteSize(key, value);

            }


        };
    }

    protected abstract Bitmap load(T id);

    public void clear() {
        this.cache.evictAll();
    }

    protected void put(T id, Bitmap bitmap) {
        this.cache.put(id, bitmap);
    }

    public void remove(T url) {
        this.cache.remove(url);
    }
    public Bitmap get(T id) {
        Bitmap ret;
        ret = this.cache.get(id);
        if (ret == null) {
            ret = load(id);
            if (ret != null) {
                put(id, ret);

            }
        }
        return ret;
    }

}
