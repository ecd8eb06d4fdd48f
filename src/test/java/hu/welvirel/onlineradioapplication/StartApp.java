/*
 * Launches MainActivity_ through Host with no intent and prints the first text of each station row
 * currently shown. It then saves the whole window as target/start.png through Screenshots. The
 * NATIVE graphics mode and the fixed 411x800dp qualifiers make real pixels at a known window size.
 */
package hu.welvirel.onlineradioapplication;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;

/**
 * Not a test: starts the app against the stub server as a phone would, prints the station names
 * the list shows and writes target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity_ activity = Host.launch(null);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        System.out.println("Stations on the screen:");
        // Only rows attached as children are listed, meaning those laid out in the 800dp-high
        // window, not every item the adapter holds.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + firstText(list.getChildAt(i)));
        }
        Screenshots.save(activity.getWindow().getDecorView(), "start.png");
    }

    /**
     * Searches depth-first in child order and returns the first TextView's text, usually the
     * station name. It returns null when the subtree holds no TextView, and that null is printed
     * as "null".
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
