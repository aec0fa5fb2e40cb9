/*
 * Finds the launcher activity whose class name ends with "." plus the screen system property,
 * starts it through Robolectric's full lifecycle and lets ServiceHost run started services and the
 * main looper for three seconds. It then draws the decor view into an ARGB bitmap and writes it as
 * a PNG under target. Native graphics mode and the fixed qualifiers give the drawing its size and
 * density.
 */
package com.mivorio.dev628657.app616871;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts one launcher screen of the manifest (-Dscreen=name) under Robolectric and writes a PNG
 * of its window to target/name.png. Not a test: surefire only runs it when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Gallery91342");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String className = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // The leading dot keeps the name from matching only the tail of a longer class name;
            // if several activities match, the last one wins.
            if (info.activityInfo.name.endsWith("." + screen)) className = info.activityInfo.name;
        }
        if (className == null) throw new IllegalArgumentException(screen + " is not a launcher screen of the manifest");
        // ServiceHost is made before the activity, so the binders for bound services are
        // registered when the screen binds.
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class),
                new Intent(launcher).setClassName(RuntimeEnvironment.getApplication(), className)).setup().get();
        // The condition never holds, so services and the looper always run the full three seconds
        // before drawing.
        host.runUntil(() -> false, 3000);
        View window = activity.getWindow().getDecorView();
        // The decor view has its size from layout during setup(), sized by the configured
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/" + screen + ".png");
    }
}
