/*
 * Fragment that shows one feed entry. The arguments bundle built by newInstance carries all of its
 * data, and onCreateView reads it back into two text views and a WebView. The WebView's client
 * decides for each link whether the page itself follows it or the browser is asked to open it.
 */
package com.mivorio.dev483435.app956671;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import unnamed.IntentLauncher;

/**
 * One text page: the item's title, its date relative to now, and its body as HTML. Links in the
 * body open in the page itself when openLinkInApp is set, else in the browser.
 */
public class RSSContentFragment extends Fragment {

    /**
     * The keys written here must match those read in onCreateView; arguments survive fragment
     * recreation.
     */
    public static RSSContentFragment newInstance(String title, String link, String body, String description, boolean openLinkInApp) {
        RSSContentFragment f = new RSSContentFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("body", body);
        args.putString("description", description);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment_layout, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("description"));

        // Defaults to false, so a missing flag sends links to the browser.
        final boolean openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);
        WebView body = (WebView) view.findViewById(R.id.body);
        body.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (openLinkInApp) {
                    // Returning false lets the WebView load the link itself.
                    return false;
                }
                try {
                    IntentLauncher.openInBrowser(getActivity(), url);
                } catch (ActivityNotFoundException e) {
                    // No browser on the device
                }
                // True tells the WebView the link is handled, so the page stays as it is, even
                // when no browser could open it.
                return true;
            }
        });
        // Relative links in the body resolve against the item's own link.
        body.loadDataWithBaseURL(args.getString("link"), args.getString("body"), "text/html", "UTF-8", null);
        return view;
    }
}
