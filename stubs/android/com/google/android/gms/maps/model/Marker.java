// Stand-in for Google Play services Maps' Marker: keeps position, icon, anchor and tag; the map's view draws
// the icon (no info window is drawn).
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> owner;
    private final Runnable changed;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;
    private BitmapDescriptor icon;
    private Object tag;

    /** Made by GoogleMap.addMarker; owner is the map's marker list, which remove() leaves; changed redraws the map. */
    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable changed) {
        this.owner = owner;
        this.changed = changed;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Empty; the real marker opens its info window.
     */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }

    /** Where the icon goes when the marker's position is at screen point x, y (its anchor there); null without an icon. */
    public RectF bounds(float x, float y) {
        // No icon means not drawn or tappable; the real map uses a default pin.
        if (icon == null || icon.bitmap == null) return null;
        float left = x - anchorU * icon.bitmap.getWidth();
        float top = y - anchorV * icon.bitmap.getHeight();
        return new RectF(left, top, left + icon.bitmap.getWidth(), top + icon.bitmap.getHeight());
    }

    public void draw(Canvas canvas, float x, float y) {
        RectF at = bounds(x, y);
        if (at != null) canvas.drawBitmap(icon.bitmap, at.left, at.top, null);
    }
}
