/*
 * A RecyclerView adapter over a cursor that the hosting screen swaps in. Each row is inflated from
 * rss_photo_item and gets the image ratio parsed in the constructor. It is then filled by the
 * screen's ItemBindingUtils, using one shared ImageLoader. Each Holder listens on the whole item
 * and on its share button, moves the cursor to its row and passes the cursor and position to the
 * matching listener.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.mivorio.dev483435.app956671.MivorioRecyclerActivity;
import com.mivorio.dev483435.app956671.R;

/**
 * Lists a feed's items as photos of a fixed aspect ratio ("width:height"), bound by the screen's
 * ItemBindingUtils. Tapping an item opens it; its share button shares it.
 */
public class PhotoFeedAdapter extends RecyclerView.Adapter<PhotoFeedAdapter.Holder>
        implements MivorioRecyclerActivity.CursorAdapter {
    private final FeedItemListeners.OnItemClickListener clickListener;
    private final FeedItemListeners.OnItemShareListener shareListener;
    private final ItemBindingUtils bindingUtils;
    private final ImageLoader imageLoader;
    private final float heightPerWidth;
    private Cursor cursor;

    public PhotoFeedAdapter(MivorioRecyclerActivity activity, FeedItemListeners.OnItemClickListener clickListener,
                            FeedItemListeners.OnItemShareListener shareListener, String aspectRatio) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.bindingUtils = activity.getItemBindingUtils();
        // One loader per adapter, with its own request queue and the bitmap cache from
        // BitmapUtils, shared by every item.
        this.imageLoader = new ImageLoader(Volley.newRequestQueue(activity), BitmapUtils.getCache());
        String[] sides = aspectRatio.split(":");
        // "16:9" gives 9 / 16 = 0.5625. A ratio without a colon throws
        // ArrayIndexOutOfBoundsException, and a side that is not a number throws
        // NumberFormatException.
        this.heightPerWidth = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    @Override
    public void swapCursor(Cursor cursor) {
        // The previous cursor is dropped but not closed here; whoever supplied it is still
        // responsible for it.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No rows until a cursor arrives.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_photo_item, parent, false);
        ((AspectImageView) view.findViewById(R.id.image)).heightPerWidth = heightPerWidth;
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The binder reads whatever row the cursor stands at, so the move must come first.
        cursor.moveToPosition(position);
        bindingUtils.bind(holder.itemView, cursor, imageLoader);
    }

    final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Holder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is -1 while the item has no position, for example during a pending
            // update; moveToPosition(-1) returns false, and the tap is ignored.
            int position = getAdapterPosition();
            if (cursor == null || !cursor.moveToPosition(position))
                return;
            // One listener serves both views: the share button's id chooses sharing, and any other
            // view opens the item.
            if (v.getId() == R.id.share)
                shareListener.onItemShare(cursor, position);
            else
                clickListener.onItemClick(cursor, position);
        }
    }

    /** An image view as high as its width times the adapter's aspect ratio. */
    public static class AspectImageView extends NetworkImageView {
        /**
         * The adapter sets this right after inflation; until then it is 0, and the view measures 0
         * high.
         */
        float heightPerWidth;

        public AspectImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Width 1080 at 0.5625 gives an exact height of 608 (607.5 rounded).
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Math.round(width * heightPerWidth), MeasureSpec.EXACTLY));
        }
    }
}
