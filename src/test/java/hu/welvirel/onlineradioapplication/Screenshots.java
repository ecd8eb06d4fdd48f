/*
 * Renders an already laid-out view into an ARGB_8888 bitmap of the view's own size and saves it
 * losslessly as a PNG under the relative directory target, printing the absolute path so a test
 * run shows where the image went.
 */
package hu.welvirel.onlineradioapplication;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class Screenshots {
    private Screenshots() {
    }

    /** Draws a view into a bitmap (needs @GraphicsMode(NATIVE)) and writes it as PNG to target/. */
    static File save(View view, String name) throws IOException {
        // The view must already be measured and laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File out = new File("target", name);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG ignores the quality value of 100, so the file is a lossless copy of the drawn
            // pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        return out;
    }
}
