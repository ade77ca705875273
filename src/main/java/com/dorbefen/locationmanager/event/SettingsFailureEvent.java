/*
 * Carries a message to EventBus subscribers; the service posts it when it refuses to start because
 * location providers are off.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public String message;

    public SettingsFailureEvent(String message) {
        this.message = message;
    }
}
