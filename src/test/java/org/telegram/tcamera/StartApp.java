package org.telegram.tcamera;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as the phone (see Phone) and writes its first frame to
 * target/screen.png. Not a test: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        MainActivity activity = Phone.start(new Intent(Intent.ACTION_MAIN)).get();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Phone.draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
