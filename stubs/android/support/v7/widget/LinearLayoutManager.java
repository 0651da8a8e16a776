/*
 * Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: finds and
 * scrolls to rows of the RecyclerView stand-in, which lays its rows out vertically.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return RecyclerView.NO_POSITION;
        int top = recyclerView.getScrollY();
        int bottom = top + recyclerView.getHeight();
        for (int position = 0; position < recyclerView.getRowCount(); position++) {
            View row = recyclerView.getRow(position);
            if (row.getTop() >= top && row.getBottom() <= bottom) return position;
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView == null) return;
        final View row = recyclerView.getRow(position);
        // Aligns the row's top, whereas the library scrolls only enough to show the row.
        if (row != null) recyclerView.post(() -> recyclerView.scrollTo(0, row.getTop()));
    }
}
