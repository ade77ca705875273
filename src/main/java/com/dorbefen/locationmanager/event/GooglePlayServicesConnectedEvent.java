/*
 * Carries no data; onConnected posts it once the Play Services client connects, and a waiting
 * ConfigureTask resumes on it.
 */
package com.dorbefen.locationmanager.event;

public class GooglePlayServicesConnectedEvent {
}
