/*
 * Feeds a ViewPager from a Cursor: instantiateItem moves the cursor to the row and adds the
 * fragment createFragment returns, and destroyItem removes it. Both only queue work in one
 * FragmentTransaction, which finishUpdate commits at the end of the pager's pass.
 * fragmentPositions tracks which live fragment sits at which position, and setPrimaryItem gives
 * menu and user-visible state to the current page only. A swapped cursor rebuilds every page
 * because getItemPosition reports each one as gone.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Pages through the rows of a Cursor, one fragment a row, made by createFragment with the cursor
 * moved to that row. Only the pages the ViewPager keeps alive exist; a new cursor rebuilds them.
 */
public abstract class CursorFragmentPagerAdapter extends PagerAdapter {

    protected final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Opened by the first add or remove of a pass and shared by all of them until finishUpdate
     * commits it.
     */
    private FragmentTransaction transaction;
    /**
     * The page that last got menu and user-visible state; cleared when that page is destroyed.
     */
    private Fragment primaryFragment;
    private Cursor cursor;
    private final Map<Object, Integer> fragmentPositions = new HashMap<>();

    public CursorFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    /** Makes the page for the row the cursor stands on; null when the row can't be read. */
    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the rows of newCursor and returns the old cursor, which is not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns null and skips the rebuild, the same result as
        // when no cursor was set before.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    /** The live page at position, or null when that page does not exist now. */
    public Fragment getItem(int position) {
        for (Map.Entry<Object, Integer> entry : fragmentPositions.entrySet()) {
            if (entry.getValue() == position) {
                return (Fragment) entry.getKey();
            }
        }
        return null;
    }

    /** The live pages with their positions. */
    public Set<Map.Entry<Object, Integer>> getFragmentPositions() {
        // The map's own entry set, so it changes as pages come and go.
        return fragmentPositions.entrySet();
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // getCount is 0 for a null cursor, so the pager asks for no page then; a failed move
        // returns null, which destroyItem and isViewFromObject accept.
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        Fragment fragment = createFragment(cursor);
        if (fragment != null) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction();
            }
            // Only the current page takes part in the options menu.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
            // Adds into the pager's own view, so the container needs an id.
            transaction.add(container.getId(), fragment);
            fragmentPositions.put(fragment, position);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object == null) {
            return;
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // Queued like the adds and carried out when finishUpdate commits.
        transaction.remove((Fragment) object);
        fragmentPositions.remove(object);
        // Forgetting the destroyed page lets setPrimaryItem give state to the next primary page
        // without touching a removed fragment.
        if (object == primaryFragment) {
            primaryFragment = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryFragment) {
            if (primaryFragment != null) {
                primaryFragment.setMenuVisibility(false);
                primaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            primaryFragment = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Runs at once so each new fragment has its view before the pager matches views to
            // pages; allowing state loss lets a pass that runs after state was saved go through.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object != null && ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        // Rows may have moved or changed with a new cursor, so every page is made again.
        return POSITION_NONE;
    }
}
