package hu.welvirel.onlineradioapplication.util;

import android.content.Context;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * The main screen's sliding panel (list below, player sliding up)
 */
public class RadioSlidingUpPanel extends SlidingUpPanelLayout {

    public RadioSlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
