/*
 * Supplies a grid with files_count text cells numbered 1 to files_count, with alternating
 * background colours; items carry no data object and no distinct id.
 */
package com.av3715.player.navigation;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class FilesGridAdapter extends BaseAdapter {

    Context context;
    int files_count;

    public FilesGridAdapter(Context ctx, int n) {
        super();
        context = ctx;
        files_count = n;
    }

    @Override
    public int getCount() {
        return files_count;
    }

    @Override
    public Object getItem(int position) {
        // No backing objects exist; cells are built from the position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        TextView textView = null;
        if (view != null) {
            textView = (TextView)view;
        } else {
            textView = new TextView(context);
        }
        // Position 0 shows "1", and the last cell shows files_count.
        textView.setText(""+(position+1));
        // Even and odd positions alternate between two fixed ARGB colours.
        textView.setBackgroundColor((position % 2) == 0 ? 0xffe0e0ee : 0xfff0f0f0);
        textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // Cell height and text size are raw pixel values, not scaled by screen density.
        AbsListView.LayoutParams layout = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 128);
        textView.setLayoutParams(layout);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 92.0f);
        return textView;
    }
}
