/*
 * Abstract source of the directory where a named album's files are kept.
 */
package com.obvelin.facesin.checkin;

import java.io.File;

abstract class AlbumStorageDirFactory {
	public abstract File getAlbumStorageDir(String albumName);
}
