/*
 * Prints the action bar version and each home row's name and description, then saves PNG images by
 * drawing laid-out views into an ARGB bitmap. start draws the disclaimer's window when that dialog
 * is found and always draws the whole activity window.
 */
package com.raltario.android;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches MainActivity in its host here, Robolectric, with the web stand-in running,
 * prints what the first screen shows and draws the screen and the disclaimer into target/. It is a
 * launcher, not a test: it checks nothing, and the test command leaves it out. Run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest
{
    @Test
    public void start() throws Exception
    {
        standin.WebServer.start();
        launch();

        System.out.println("Action bar: " + text(MainActivity.actionBar.getCustomView(), R.id.version));
        ListView rows = (ListView) current().getView().findViewById(R.id.homelist);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            InformationDetails row = (InformationDetails) rows.getAdapter().getItem(i);
            System.out.println("Home row " + (i + 1) + ": " + row.name + " - " + row.description);
        }
        MessageBox disclaimer = (MessageBox) dialog("disclaimer");
        // The disclaimer is drawn only when its tag finds a dialog, while the home screen is drawn
        // either way.
        if (disclaimer != null)
        {
            System.out.println("Dialog: " + text(disclaimer.getView(), R.id.title));
            System.out.println("Buttons: " + text(disclaimer.getView(), R.id.button0) + " | " + text(disclaimer.getView(), R.id.button1));
            draw(disclaimer.getDialog().getWindow().getDecorView(), "target/start-disclaimer.png");
        }
        draw(activity.getWindow().getDecorView(), "target/start-home.png");
        standin.WebServer.stop();
    }

    static void draw(View view, String path) throws Exception
    {
        // The bitmap uses the view's laid-out size, and Bitmap.createBitmap rejects a zero width
        // or height, so the view must already have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs creates target/ when it is missing; a path with no parent directory would make
        // getParentFile return null here.
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path))
        {
            // The stream is closed by try-with-resources even if compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
