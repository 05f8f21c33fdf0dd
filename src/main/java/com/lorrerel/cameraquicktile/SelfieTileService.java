/*
 * Each tap starts a new CameraService capture on this tile; false picks the front camera.
 */
package com.lorrerel.cameraquicktile;

import android.service.quicksettings.TileService;

/**
 * The "selfie" tile: a tap takes a picture with the front camera.
 */
public class SelfieTileService extends TileService {
    @Override
    public void onClick() {
        new CameraService(this, getQsTile(), false);
    }
}
