/*
 * Starts HeadActivity the way the Unity game does and prints each chooser item, so the screen's
 * first step can be seen without the engine. savePath and nodePath come from system properties,
 * falling back to head.jpg in the app's files directory and "HeadNode". Setup followed by idling
 * the main looper lets the chooser appear before the latest dialog is read.
 */
package com.norlavik.mmo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Does the Unity game's part: starts HeadActivity with savePath and nodePath, as the game does,
 * and prints the chooser's items. Run: mvn test -Dtest=UnityHostExample [-DsavePath=… -DnodePath=…]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, HeadActivity.class)
                .putExtra("savePath", System.getProperty("savePath", new File(app.getFilesDir(), "head.jpg").getPath()))
                .putExtra("nodePath", System.getProperty("nodePath", "HeadNode"));
        Robolectric.buildActivity(HeadActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // getLatestAlertDialog returns null when no dialog was shown, so this line throws in that
        // case.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            System.out.println("chooser item " + i + ": " + items.getItemAtPosition(i));
        }
    }
}
