package com.obvelin.facesin.checkin;

import android.os.Environment;

import java.io.File;

/**
 * Before Froyo: the album is a folder of the camera directory on external storage.
 */
public final class BaseAlbumDirFactory extends AlbumStorageDirFactory {

    private static final String CAMERA_DIR = "/dcim/";

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStorageDirectory() + CAMERA_DIR + albumName);
    }
}
