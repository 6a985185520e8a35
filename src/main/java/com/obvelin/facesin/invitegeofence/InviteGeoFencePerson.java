/*
 * Serializable record of one person in the geofence invite list, holding id, cn, photo and sn.
 */
package com.obvelin.facesin.invitegeofence;

import java.io.Serializable;

public class InviteGeoFencePerson implements Serializable {

	private static final long serialVersionUID = 8743888347181029343L;

	public String id;
	public String cn;
	public String photo;
	public String sn;

}
