/*
 * Shows a photo feed, loaded from the URL in the feed_url string, in a grid screen built on
 * RSSActivityBase, and fills in that base class's hooks with fixed settings. The hooks give the
 * feed type, the span and decoration numbers, one shared PhotoItemBindingUtils and a
 * PhotoFeedAdapter. Tapping through opens RSSPhotoContentActivity with three constant photo flags
 * in the intent. A swipe on the optional swipe_container view calls refreshFeed(true), and
 * prepareFetch and resetRefreshState turn that view's spinner on and off.
 */
package com.mivorio.dev483435.app956671;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import unnamed.ItemBindingUtils;
import unnamed.PhotoFeedAdapter;
import unnamed.PhotoItemBindingUtils;

public class Rss96205 extends RSSActivityBase {

	/**
	 * These three constants are copied into every detail intent by prepareIntent.
	 */
	private final boolean wallpaperEnabled = true;
	private final boolean downloadEnabled = true;
	private final boolean textEnabled = true;
   private boolean firstPageLoaded = true;
   private boolean refreshEnabled = true;
	private SwipeRefreshLayout refreshLayout;
   /**
    * Built once, in the static block, when the class loads, and shared by every instance of this
    * activity.
    */
   private static MivorioActivity.ParentNavigationHelper parentHelper;
   static {
         parentHelper = new MivorioActivity.ParentNavigationHelper();
   }

	@Override
	protected boolean isParentReachable() {
      // Asks the shared helper whether the parent is reachable, passing the fixed key "material".
      return parentHelper.isParentReachable(this, "material");
	}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.a_rss_item);
    }

   @Override
   protected final int getItemAction() {
      return FeedType.STANDARD;
   }

   @Override
	protected final String getFeedUrl() {
		return getString(R.string.feed_url);
	}

   @Override
   protected final String getAnalyticsTitle() {
      return getString(R.string.feedTitle);
   }

   // RSS specific routines

   private static PhotoItemBindingUtils bindingUtils;
   /**
    * Creates the binding helper on the first call and keeps it in a static field, so later calls
    * and later instances of this activity reuse the same object.
    */
   @Override
   public ItemBindingUtils getItemBindingUtils() {
      if (bindingUtils == null) {
         bindingUtils = new PhotoItemBindingUtils();
      }
      return bindingUtils;
   }

   @Override
   protected final String getAnalyticsType() {
      return "RSS Photo Feed";
   }

   @Override
   protected int getLayoutStyle() {
      return 0;
   }

   /**
    * The span limits here and below are fixed: at least 4 spans, at most 4 in portrait and 5 in
    * landscape, with a minimum span size of 180 and a maximum of 0.
    */
   @Override
   protected int getLayoutMinSpans() {
      return 4;
   }

   @Override
   protected int getLayoutMaxSpansPortrait() {
      return 4;
   }

   @Override
   protected int getLayoutMaxSpansLandscape() {
      return 5;
   }

   @Override
   protected float getLayoutMaxSpanSize() {
      return 0;
   }

   @Override
   protected float getLayoutMinSpanSize() {
      return 180;
   }

   @Override
   protected int getDecorationType() { return 1; }
   @Override
   protected float getDecorationSize() { return 4; }

   @Override
   protected int getLayoutColumns() { return 4; }
   @Override
   protected boolean getLayoutMatchNaturalSpanSize() { return true; }
   @Override
   protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * The null check covers a layout with no swipe_container view; in that case this method and
	 * prepareFetch do nothing.
	 */
	@Override
	protected final void resetRefreshState() {
		if (this.refreshLayout != null) {
			this.refreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected final void prepareFetch() {
		if (this.refreshLayout != null) {
			this.refreshLayout.setRefreshing(true);
		}
	}

   @Override
   protected final Class<?> getDetailActivityClass() {
      return RSSPhotoContentActivity.class;
   }

	@Override
	protected final void prepareIntent(Intent i) {
		// Sends the three constant flags to the detail activity under these extra keys.
		i.putExtra("PHOTO_WALLPAPER", wallpaperEnabled);
		i.putExtra("PHOTO_DOWNLOAD", downloadEnabled);
		i.putExtra("PHOTO_TEXT", textEnabled); 
	}

	@Override
	protected final Intent getUpIntent() {
		// Relaunches this same activity with CLEAR_TOP, so an instance already in the task is
		// brought forward and the activities above it are removed; the HomeAsUp extra marks that
		// kind of launch.
		Intent upIntent = new Intent(this, Rss96205.class);
		upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		upIntent.putExtra("HomeAsUp", true);
		return upIntent;
	}

   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from the rss_load_array string-array resource.
      return getResources().getStringArray(R.array.rss_load_array);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      this.setToolbarTitle(R.string.feedTitle);

      // The lookup comes after super.onCreate. If the view is missing, swipe refresh is never
      // wired up and the spinner hooks do nothing.
      refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
      if (refreshLayout != null) {
         refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
               // A pull-down gesture starts a refresh through the base class's refreshFeed(true).
               refreshFeed(true);
            }
         });
      }
   }

   @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rss_activity, menu);
		// The menu is inflated before the super call, so the superclass already sees these items.
		return super.onCreateOptionsMenu(menu);
	}

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected RecyclerView.Adapter createAdapter() {
      // The adapter receives this activity for three of its parameters, plus the string "16:9".
      return new PhotoFeedAdapter(this, this, this, "16:9");
   }
}
