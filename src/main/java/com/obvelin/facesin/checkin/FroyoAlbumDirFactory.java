package com.obvelin.facesin.checkin;

import android.os.Environment;

import java.io.File;

/**
 * From Froyo: the album is a folder of the shared Pictures directory.
 */
public final class FroyoAlbumDirFactory extends AlbumStorageDirFactory {

    @Override
    public File getAlbumStorageDir(String albumName) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
    }
}
