/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.obvelin.facesin;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.obvelin.facesin.permission.C2D_MESSAGE";
	}
}
