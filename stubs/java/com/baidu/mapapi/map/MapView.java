// Stand-in for the Baidu map SDK: a plain view for a BaiduMap. It draws no tiles, only the
// markers and the my-location dot; it shows the info window's view at its position, pans on
// drag, and turns taps, double taps and long presses into the map's click events.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class MapView extends FrameLayout {
    private static final int DEFAULT_ICON_SIZE = 40;

    private final BaiduMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoView;
    private boolean loaded;
    private Point zoomControlsPosition;
    private Point scaleControlPosition;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (SDKInitializer.getContext() == null) {
            SDKInitializer.initialize(context);
        }
        map = new BaiduMap(this);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null) {
                    map.performMarkerClick(marker);
                } else {
                    map.performMapClick(pointAt(e));
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                map.performMapDoubleClick(pointAt(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.performMapLongClick(pointAt(e));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                Point centre = new Point(Math.round(getWidth() / 2f + dx),
                        Math.round(getHeight() / 2f + dy));
                map.setMapStatus(MapStatusUpdateFactory.newLatLng(
                        map.getProjection().fromScreenLocation(centre)));
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Lifecycle calls; the stand-in has no renderer to pause or release. */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void setZoomControlsPosition(Point position) {
        zoomControlsPosition = position;
    }

    /**
     * Only stores the position; no scale bar is drawn here, whereas the SDK's MapView places its
     * scale control at this point.
     */
    public void setScaleControlPosition(Point position) {
        scaleControlPosition = position;
    }

    // ---- called by BaiduMap (from any thread)

    void refresh() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestLayout();
            invalidate();
        } else {
            post(new Runnable() {
                public void run() {
                    refresh();
                }
            });
        }
    }

    void showInfoView(final View view) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                public void run() {
                    showInfoView(view);
                }
            });
            return;
        }
        if (infoView != null) {
            removeView(infoView);
            infoView = null;
        }
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            infoView = view;
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    // ---- view

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            post(new Runnable() {
                public void run() {
                    map.onLoaded();
                }
            });
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.getInfoWindow();
        if (infoView != null && window != null && window.getView() == infoView
                && window.getPosition() != null) {
            Point p = map.getProjection().toScreenLocation(window.getPosition());
            int w = infoView.getMeasuredWidth();
            int h = infoView.getMeasuredHeight();
            int x = p.x - w / 2;
            int y = p.y + window.getYOffset() - h;
            infoView.layout(x, y, x + w, y + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(240, 236, 228));
        for (Overlay overlay : sortedOverlays()) {
            if (!(overlay instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) overlay;
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (marker.getPosition() == null || bitmap == null) {
                continue;
            }
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), paint);
        }
        MyLocationData data = map.getLocationData();
        if (map.isMyLocationEnabled() && data != null) {
            Point p = map.getProjection().toScreenLocation(new LatLng(data.latitude, data.longitude));
            paint.setColor(Color.rgb(30, 110, 240));
            // A fixed 10-pixel dot that ignores the data's accuracy and direction, unlike the
            // SDK's my-location layer, which also draws an accuracy circle.
            canvas.drawCircle(p.x, p.y, 10, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onTouch(event);
        gestures.onTouchEvent(event);
        return true;
    }

    private List<Overlay> sortedOverlays() {
        List<Overlay> list = map.getOverlays();
        java.util.Collections.sort(list, new java.util.Comparator<Overlay>() {
            public int compare(Overlay a, Overlay b) {
                return Integer.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return list;
    }

    /** The top-most marker whose icon (anchored bottom-centre at its position) covers x, y. */
    private Marker markerAt(float x, float y) {
        List<Overlay> list = sortedOverlays();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!(list.get(i) instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) list.get(i);
            if (marker.getPosition() == null) {
                continue;
            }
            Bitmap bitmap = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            int w = bitmap == null ? DEFAULT_ICON_SIZE : bitmap.getWidth();
            int h = bitmap == null ? DEFAULT_ICON_SIZE : bitmap.getHeight();
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            if (x >= p.x - w / 2f && x <= p.x + w / 2f && y >= p.y - h && y <= p.y) {
                return marker;
            }
        }
        return null;
    }

    private LatLng pointAt(MotionEvent e) {
        return map.getProjection().fromScreenLocation(new Point(Math.round(e.getX()),
                Math.round(e.getY())));
    }
}
