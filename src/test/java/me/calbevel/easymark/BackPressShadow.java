/*
 * Sends Back on any activity to that activity's own finish(), so a finish() override runs under
 * Robolectric the way it does on a device.
 */
package me.calbevel.easymark;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android's part in Back: the base {@code Activity.onBackPressed} ends in the activity's own
 * finish(), as on a device. Robolectric's ShadowActivity calls only its own finish(), so an
 * activity's finish() override (the editor saves its note there) never ran. Set for the start and
 * every test in robolectric.properties: Robolectric keeps the shadow it found for a subclass, so a
 * per-class setting reaches other classes' activities.
 */
@Implements(Activity.class)
public class BackPressShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        // realActivity is the activity this shadow belongs to, so calling finish() on it reaches a
        // subclass's override; calling the shadow's own finish() would not.
        realActivity.finish();
    }
}
