package hu.welvirel.onlineradioapplication.activity.fragment.player;

import android.app.Fragment;

/**
 * Base of the player pages. It inflates nothing itself, so the AA subclasses inflate their own
 * layout.
 */
public abstract class PlayerBaseFragment extends Fragment {

    public abstract void updateViews();
}
