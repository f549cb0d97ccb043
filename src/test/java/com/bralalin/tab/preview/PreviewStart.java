/*
 * Runs the screen end to end for a person to look at. It copies an effects folder, taken from the
 * effects property or stubs/effects by default, under StorageUtils.getRootPath(). It launches
 * PreviewActivity through start2 with comma-separated paths from the inputs property, then runs
 * the main looper for ten rounds. With -Dsave it taps Next and Save midway. Finally it draws the
 * window into target/preview.png, and log output is echoed to standard out.
 */
package com.bralalin.tab.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bralalin.tab.util.StorageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The start (README), not run by the plain `mvn test`: it does the host's part, as Robolectric
 * stands for Android, and with -Dsave taps Next and Save as the user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewStart {

    @Test
    public void start() throws Exception {
        // Robolectric prints Log calls to this stream, so Logger's messages appear on the console.
        ShadowLog.stream = System.out;
        Path from = Paths.get(System.getProperty("effects", "stubs/effects"));
        Path to = Paths.get(StorageUtils.getRootPath());
        // Only the parent is created: Files.walk yields from itself first and every folder before
        // its children, so copying recreates the root folder and then its contents in order.
        Files.createDirectories(to.getParent());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        String inputs = System.getProperty("inputs", "");
        Activity home = Robolectric.buildActivity(Activity.class).create().get();
        // An empty property becomes null, the no-inputs case.
        PreviewActivity.start2(home, inputs.isEmpty() ? null : inputs.split(","));

        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().windowFocusChanged(true);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            // Real time passes between idles so an export thread can make progress.
            Thread.sleep(100);
            // By the sixth round the looper has run 1.8 s, well past the 300 ms delay before the
            // first colour is applied.
            if (i == 5 && Boolean.getBoolean("save")) {
                controller.get().onClickNext();
                controller.get().onClickSave();
            }
        }

        View window = controller.get().getWindow().getDecorView();
        // The decor view's size after layout sets the screenshot's size.
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream("target/preview.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File("target/preview.png").getAbsolutePath());
    }
}
