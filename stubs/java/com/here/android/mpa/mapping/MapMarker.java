// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a marker at a coordinate; without an icon of its own it carries a default 32 x 32 px image.
package com.here.android.mpa.mapping;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

public class MapMarker extends MapObject {

    private GeoCoordinate mCoordinate;
    private String mTitle;
    private String mDescription;
    private Image mIcon;
    private PointF mAnchorPoint;

    public MapMarker() {
        mIcon = new Image();
        mIcon.setBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
    }

    /** The app's only call passes 180; the stand-in draws nothing, so the value is not kept. */
    public MapMarker(float value) {
        this();
    }

    @Override
    public Type getType() {
        return Type.MARKER;
    }

    public void setCoordinate(GeoCoordinate coordinate) {
        mCoordinate = coordinate;
    }

    public GeoCoordinate getCoordinate() {
        return mCoordinate;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setIcon(Image icon) {
        mIcon = icon;
    }

    public Image getIcon() {
        return mIcon;
    }

    /** The icon pixel that sits on the coordinate. */
    public void setAnchorPoint(PointF anchor) {
        mAnchorPoint = anchor;
    }

    public PointF getAnchorPoint() {
        return mAnchorPoint;
    }
}
