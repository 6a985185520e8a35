/*
 * The six kinds of MeItem; each implementation returns a fixed one from getType().
 */
package com.obvelin.facesin.me;

public enum MeItemType {
	USERNAME,
	NETWORKS,
	FRIENDS,
	LAST_LOCATION,
	STATISTICS,
	PERSON
}
