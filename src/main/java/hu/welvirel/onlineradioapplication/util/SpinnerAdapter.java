/*
 * Row adapter for a menu spinner, drawing icon iconRes[position] to the left of each title, and
 * optionally recoloring the text. The closed view and the dropdown rows both pass through setIcon.
 */
package hu.welvirel.onlineradioapplication.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hu.welvirel.onlineradioapplication.R;

/**
 * Menu spinner rows with an icon before the title. The last entry is the blank one the spinner
 * parks on: getCount leaves it out, so it is never listed.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    private int[] iconRes;
    private int colorRes;

    public SpinnerAdapter(Context context, String[] titles, int[] iconRes) {
        this(context, titles, iconRes, 0);
    }

    public SpinnerAdapter(Context context, String[] titles, int[] iconRes, int colorRes) {
        super(context, R.layout.item_spinner, titles);
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    @Override
    public int getCount() {
        // Example: 4 titles give a count of 3, so positions 0 to 2 are listed, and the 4th entry
        // stays the hidden blank one.
        return super.getCount() - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setIcon(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setIcon(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The item_spinner row has to be a bare TextView for this cast; iconRes needs an entry for
     * every listed position.
     */
    private View setIcon(View view, int position) {
        TextView text = (TextView) view;
        text.setCompoundDrawablesWithIntrinsicBounds(iconRes[position], 0, 0, 0);
        // The padding between icon and text is 24 pixels.
        text.setCompoundDrawablePadding(24);
        // A colorRes of 0, the default from the three-argument constructor, keeps the layout's own
        // text color.
        if (colorRes != 0) {
            text.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
        return view;
    }
}
