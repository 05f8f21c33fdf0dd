/*
 * Each tap starts a new CameraService capture on this tile; true picks the back camera.
 */
package com.lorrerel.cameraquicktile;

import android.service.quicksettings.TileService;

/**
 * The "photo" tile: a tap takes a picture with the back camera.
 */
public class PhotoTileService extends TileService {
    @Override
    public void onClick() {
        new CameraService(this, getQsTile(), true);
    }
}
