/*
 * Fetches the ProviderCompat registered as a system service of the application context under the
 * interface's class name, failing with NullPointerException if it is absent.
 */
package com.dorderex.timetable.data;

import android.content.Context;

public class ProviderCompatHelper {
    public static ProviderCompat providerCompat(Context context) {
        Object service = context.getApplicationContext().getSystemService(ProviderCompat.class.getName());
        if (service == null) {
            throw new NullPointerException("ProviderCompat is null");
        }
        return (ProviderCompat) service;
    }
}
