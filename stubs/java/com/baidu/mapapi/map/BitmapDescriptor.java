// Stand-in for the Baidu map SDK: an icon image, kept as a drawable resource id and decoded on
// first use.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public final class BitmapDescriptor {
    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }

    /** The decoded image, or null when there is no context yet or decoding fails. */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            Context context = SDKInitializer.getContext();
            if (context != null) {
                try {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
                } catch (RuntimeException e) {
                    bitmap = null;
                }
            }
        }
        return bitmap;
    }
}
