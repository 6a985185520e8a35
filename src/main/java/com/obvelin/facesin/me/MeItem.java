/*
 * Lets a consumer branch on getType() to handle each kind of item.
 */
package com.obvelin.facesin.me;

public interface MeItem {

	MeItemType getType();
}
