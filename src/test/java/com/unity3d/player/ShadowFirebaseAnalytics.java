/*
 * Robolectric shadow for FirebaseAnalytics: each logEvent call is appended to the shared static
 * events list as one string, the event name, Media_Type and Asset_ID joined by spaces, with a
 * missing key written as null.
 */
package com.unity3d.player;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records the events the keyboard logs: with no FirebaseApp, FirebaseAnalytics keeps none. */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    static final List<String> events = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle params) {
        events.add(name + " " + params.getString("Media_Type") + " " + params.getString("Asset_ID"));
    }
}
