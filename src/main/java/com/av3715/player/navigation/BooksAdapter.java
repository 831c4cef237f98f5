/*
 * Feeds a ListView from the items of one doResponse, drawing each row as a single TextView. A
 * row's title is the item label plus a download-state or shelf suffix. Download states are loaded
 * in bulk from the categoriesController on construction and by reloadBooks. bookStateChanged then
 * patches them one book at a time, may drop the book from the "downloaded" or "issued" lists, and
 * redraws the visible row. Row backgrounds follow the saved theme preference or, under "system",
 * the row's text colour. Row clicks go to the activity's current interface with the row position.
 */
package com.av3715.player.navigation;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.av3715.player.MainActivity;
import com.av3715.player.R;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.controllers.categoriesController;
import com.av3715.player.libraryClass;
import com.av3715.player.storage.BookState;
import com.av3715.player.storage.DownloadState;
import com.av3715.player.storage.Downloader;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.ArrayList;
import java.util.Map;

public class BooksAdapter extends BaseAdapter {

    MainActivity ma;
    libraryClass library;
    doResponse response;
    ArrayList<String> books = new ArrayList<String>();
    /**
     * Book id to download state; a book without an entry shows no download suffix.
     */
    Map<String, DownloadState> booksStates = null;
    private categoriesController catController;
    int counter = 0;
    TextView template = null;
    /**
     * Null means the "system" preference: the theme is then inferred per row from its text colour.
     */
    Boolean themeDark = null; // i.e. is font white(true) or neither(black - false)
    int defaultColor = 0;
    /**
     * True when this list is the shelf itself, where the shelf suffix would be redundant.
     */
    boolean isIssued;

    public BooksAdapter(MainActivity mActivity, categoriesController catController, libraryClass lib, doResponse resp) {
        super();
        ma = mActivity;
        library = lib;
        response = resp;
        this.catController = catController;
        isIssued = response.id.equals("issued");
        template = (TextView)LayoutInflater.from(ma).inflate(android.R.layout.simple_list_item_1, null);
        String selectedTheme = ma.preferences().getString("prefTheme", "system");
        // Any stored value other than "system" fixes the theme; only "dark" gives true.
        if (selectedTheme != null && !selectedTheme.equals("system")) {
            themeDark = selectedTheme.equals("dark");
        }
        reloadBooks();
    }

    public void reloadBooks() {
        // Replaces the whole map with fresh states for every item id in the response.
        booksStates = catController.getBooksDownloadStates(response.getItemsIds());
    }

    @Override
    public int getCount() {
        return this.response.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.response.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and rebound; otherwise a new one is inflated.
        TextView textView = (TextView)convertView;
        if (textView == null) {
            textView = (TextView)LayoutInflater.from(ma).inflate(android.R.layout.simple_list_item_1, null);
        }
        updateTextView(textView, position);
        return textView;
    }
    private void updateTextView(TextView textView, final int position) {
        boolean themeDark;
        if (this.themeDark != null) {
            themeDark = this.themeDark.booleanValue();
        } else {
            // Checks the low three bytes of the ARGB colour (blue, green, red); once any exceeds
            // 128 the result stays true. 0xFFFFFFFF gives dark on the first byte, while 0xDE000000
            // gives light because alpha is never checked.
            int color = textView.getCurrentTextColor();
            themeDark = false;
            // a light text color (any channel above 128) means a dark theme
            for (int i = 0; i < 3; ++i) {
                if (themeDark || ((color & 255) > 128)) {
                    themeDark = true;
                } else {
                    themeDark = false;
                }
                color >>= 8;
            }
        }
        if (themeDark) {
            // Rows alternate between even and odd backgrounds by position, in the theme's palette.
            if (position % 2 == 0) {
                textView.setBackground(ContextCompat.getDrawable(ma, R.drawable.dark_border_top_even));
            } else {
                textView.setBackground(ContextCompat.getDrawable(ma, R.drawable.dark_border_top_odd));
            }
        } else {
            if (position % 2 == 0) {
                textView.setBackground(ContextCompat.getDrawable(ma, R.drawable.light_border_top_even));
            } else {
                textView.setBackground(ContextCompat.getDrawable(ma, R.drawable.light_border_top_odd));
            }
        }
        String title = ((QUESTION)getItem(position)).label + getState(((QUESTION)getItem(position)).id);
        // The tag, context menu, click handler and accessibility delegate are attached only when
        // the displayed title or the row's item changes.
        if (! textView.getText().equals(title) || textView.getTag() != this.response.items.get(position)) {
            textView.setText(title);
            textView.setTag(this.response.items.get(position));
            ma.registerForContextMenu(textView);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ma.currentInterface.onItemClick(position, 0);
                }
            });
            textView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and above, accessibility services announce the click action
                        // with a custom label.
                        AccessibilityNodeInfo.AccessibilityAction action = new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "воспроизвести");
                        info.addAction(action);
                    }
                }
            });
        }
    }

    public void bookStateChanged(String id, BookState state, ListView listView) {
        int index_of_item = -1;
        // Linear search by id; an unknown id is only logged.
        for (int iresponse_item = 0; iresponse_item < response.items.size(); ++iresponse_item) {
            if (response.items.get(iresponse_item).id.equals(id)) {
                index_of_item = iresponse_item;
                break;
            }
        }
        if (index_of_item == -1) {
            Logger.e("BookAdapter", "bookStateChanged - book " + id + " not found in response.items");
            return;
        }
        // A null download state removes the entry, so getState then shows no download suffix.
        if (state.downloadState != null) {
            Logger.d("BooksAdapter", "bookStateChanged(" + id + ") -> add state " + state.toString() + " to booksStates");
            booksStates.put(id, state.downloadState);
        } else {
            Logger.d("BooksAdapter", "bookStateChanged(" + id + ") -> remove state " + state.toString() + " from booksStates");
            booksStates.remove(id);
        }
        // The "downloaded" list keeps only COMPLETE downloads and the "issued" list keeps only
        // issued books. Any other book is removed from response.items, and notifyDataSetChanged
        // redraws the list.
        if ((this.response.id.equals("downloaded") && (state.downloadState == null || state.downloadState.state != DownloadState.State.COMPLETE)) ||
        (this.response.id.equals("issued") && (! state.isIssued) )) {
            this.response.items.remove(index_of_item);
            this.notifyDataSetChanged();
            return;
        }
        // Only visible children are updated, found by the QUESTION tag set in updateTextView.
        // Off-screen rows get the new state from getView when they are next drawn.
        for (int i = 0; i < listView.getChildCount(); ++ i) {
            String bookId = ((QUESTION)listView.getChildAt(i).getTag()).id;
            if (bookId.equals(id)) {
                final TextView tv = (TextView)listView.getChildAt(i);
                final int p = index_of_item;
                Logger.d("BooksAdapter", "bookStateChanged -> update item (" + index_of_item + ")");
                // The row is redrawn through runOnUiThread, so the view is touched on the UI
                // thread.
                ma.runOnUiThread(new Runnable() {
                    public void run() {
                        updateTextView(tv, p);
                    }
                });
                return;
            }
        }
        Logger.d("BooksAdapter", "bookStateChanged -> item for update not found!");
    }

    private String getState(String id) {
        // The downloaded list never shows a suffix.
        if (response.id.equals("downloaded")) {
            return "";
        }
        String ret ="";
        if (booksStates.containsKey(id)) {
            ret = Downloader.state2string(ma, booksStates.get(id));
        }
        // The shelf suffix appears only when there is no download status and this is not the shelf
        // list.
        if ((ret.length() == 0) && (! isIssued)) {
            if (ma.getLibrary().isIssued(id)) {
                ret = " (на книжной полке)";
            }
        }
        return ret;
    }

}
