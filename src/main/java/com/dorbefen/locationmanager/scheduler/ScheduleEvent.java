/*
 * Carries one immutable flag, set at construction: whether the schedule is enabled.
 */
package com.dorbefen.locationmanager.scheduler;

public class ScheduleEvent {
    private final boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
