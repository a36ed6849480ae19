package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts an Activity as a user would open it and writes a PNG of its window to target/.
 * mvn -q test -Dtest=AppStart [-Dactivity=CameraPreviewActivity] (the launcher, SplashActivity, by default)
 * (the name is not matched by surefire's default includes, so a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("activity", "SplashActivity");
        // The property holds a simple class name in this package.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("com.zentenia.app_photoeditor." + name);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // follow the screens it opens within the app (the launcher opens the home screen and finishes)
        Intent next;
        // Only intents with an explicit component are followed; an implicit one ends the walk.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            // The PNG takes the name of the last screen reached.
            name = next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run has to start in the module
        // root.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppStart: wrote target/" + name + ".png");
    }
}
