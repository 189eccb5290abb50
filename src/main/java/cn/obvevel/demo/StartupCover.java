package cn.obvevel.demo;

import android.content.Context;
import android.view.View;

/** A plain cover laid over the web view while the entry page loads. */
final class StartupCover extends View {
    StartupCover(Context context) {
        super(context);
        setBackgroundColor(0xFF1E6FD9);
    }

    /** Shows the cover for the page about to load; MainActivity hides it once a page finishes. */
    void refreshBackground(String url) {
        setVisibility(VISIBLE);
    }
}
