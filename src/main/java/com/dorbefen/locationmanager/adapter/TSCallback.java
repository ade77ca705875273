/*
 * Result channel for adapter tasks; the object passed to success or error depends on the task.
 */
package com.dorbefen.locationmanager.adapter;

public interface TSCallback {
    void success(Object o);

    void error(Object o);
}
