/*
 * Declares an empty public class with no fields or methods, so its instances carry no data beyond
 * their type.
 */
package com.obvelin.facesin.BusEvents;

public class UpdateFacesEvent {
}
