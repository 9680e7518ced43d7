/*
 * After the base onCreate has set the content view, finds the RecyclerView `list`, picks a grid or
 * a single column, optionally adds even spacing, and installs the adapter from createAdapter. Grid
 * sizing combines the orientation's maximum span count, the minimum span count and either a fixed
 * column count or the items' natural width. swapCursor passes a new cursor on only when that
 * adapter implements CursorAdapter. A layout without `list` skips all of this and leaves the
 * adapter null, so swapCursor then does nothing.
 */
package com.mivorio.dev483435.app956671;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import unnamed.ItemBindingUtils;

/**
 * A screen whose items are listed in the layout's RecyclerView `list`, laid out from the hooks
 * below and filled by createAdapter().
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    /**
     * An adapter that shows the rows of a cursor.
     */
    public interface CursorAdapter {
        void swapCursor(Cursor cursor);
    }

    protected RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * 0 lays the items out in a grid, any other style in a single column.
     */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /**
     * The widest an item may be, in dp; 0 sets no limit.
     */
    protected abstract float getLayoutMaxSpanSize();

    /**
     * The narrowest an item may be, in dp.
     */
    protected abstract float getLayoutMinSpanSize();

    /**
     * 1 keeps getDecorationSize() dp of space around each item; 0 adds none.
     */
    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    /**
     * Items per row when they are not sized by their natural width.
     */
    protected abstract int getLayoutColumns();

    /**
     * True sizes each item by getLayoutMinSpanSize() and getLayoutMaxSpanSize() instead of
     * getLayoutColumns().
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.list);
        if (recyclerView == null) {
            return;
        }
        if (getLayoutStyle() == 0) {
            recyclerView.setLayoutManager(createGridLayoutManager());
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        if (getDecorationType() == 1) {
            // The dp size becomes pixels once; each item gets that space on all four sides, so two
            // neighbouring items sit twice the space apart.
            final int space = (int) toPixels(getDecorationSize());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        // Kept so swapCursor can reach it later.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    private GridLayoutManager createGridLayoutManager() {
        Configuration configuration = getResources().getConfiguration();
        int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // The chosen maximum is at least 1 and never below the minimum; for example a minimum of 2
        // with a portrait maximum of 0 gives 2 spans.
        final int spanCount = Math.max(getLayoutMinSpans(), Math.max(1, maxSpans));
        int columns = spanCount;
        final int spanSize;
        if (getLayoutMatchNaturalSpanSize()) {
            // For example, screenWidthDp 360 and 4 spans give spanWidth 90; a minimum size of 150
            // gives ceil(1.67) = 2, a maximum of 200 gives floor(2.22) = 2, and columns become 4 /
            // 2 = 2.
            float spanWidth = (float) configuration.screenWidthDp / spanCount;
            int natural = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
            if (getLayoutMaxSpanSize() > 0) {
                // The maximum applies only when positive, and it can lower the count the minimum
                // size asked for.
                natural = Math.min(natural, (int) Math.floor(getLayoutMaxSpanSize() / spanWidth));
            }
            // As many items as fit at that size take a row, and share all of it
            columns = spanCount / Math.min(spanCount, Math.max(1, natural));
            // The clamp in the divisor keeps columns at least 1, and each item takes one of those
            // columns.
            spanSize = 1;
        } else {
            // The grid keeps all spanCount spans and each item takes spanCount / columns of them;
            // for example 6 spans and 3 columns give span size 2, three items per row.
            spanSize = Math.max(1, spanCount / Math.max(1, getLayoutColumns()));
        }
        GridLayoutManager manager = new GridLayoutManager(this, columns);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position has the same span size.
                return spanSize;
            }
        });
        return manager;
    }

    private float toPixels(float dp) {
        // Scales by the display density, so the same dp spacing looks the same on every screen.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void swapCursor(Cursor cursor) {
        // With any other adapter the cursor is dropped.
        if (adapter instanceof CursorAdapter) {
            ((CursorAdapter) adapter).swapCursor(cursor);
        }
    }
}
