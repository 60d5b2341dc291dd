package com.pn.sdk.permissions;

import androidx.annotation.NonNull;

/**
 * A step of a permission request that the caller handles, e.g. by showing an explanation first.
 * The request waits until the executor is told to go on or to stop.
 *
 * @param <T> the data of the step (a permission name)
 */
public interface RequestInterceptor<T> {

    void intercept(@NonNull T data, @NonNull Executor executor);

    interface Executor {
        /**
         * Goes on with the step (ask the system, or open the settings page).
         */
        void execute();

        /**
         * Ends the whole request; the permissions not granted so far are reported denied.
         */
        void cancel();
    }
}
