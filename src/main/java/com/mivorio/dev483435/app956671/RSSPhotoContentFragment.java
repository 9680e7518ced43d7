/*
 * Shows one photo page: an image loaded through a Volley ImageLoader at most the screen size, and
 * a sliding caption panel with the title and summary. newInstance packs the row values into
 * arguments that onCreate reads back, but stores the loader in a static field, so all pages use
 * the loader passed most recently. The view is inflated in onCreateView and the image is requested
 * in onActivityCreated, which switch loading and placeholder views through static helpers. Save
 * and set-as-wallpaper go through a storage permission check, then queue a DownloadManager
 * download into a Pictures subfolder, or on older systems load the bitmap and hand it to
 * SetWallpaperTask.
 */
package com.mivorio.dev483435.app956671;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

import unnamed.BitmapUtils;
import unnamed.MatrixChangeListener;
import unnamed.MenuItemHelper;
import unnamed.SetWallpaperTask;

public class RSSPhotoContentFragment extends Fragment implements View.OnClickListener, SetWallpaperTask.Callback {

    /**
     * Static, so each newInstance call replaces it for every instance; while it is null,
     * onCreateView only inflates the layout and wires nothing.
     */
    private static ImageLoader imageLoader = null;
    /**
     * Caption state shared by all pages and the activity: setPanelVisible writes it, and
     * onCreateView and onActivityCreated read it to set a page's starting panel.
     */
    public static boolean panelVisible = true;

    private String title = "";
    private String mediaLink = "";
    private String link = "";
    private String summary = "";
    private String formattedDate = "";

    private PhotoView photoView = null;
    private ImageView progressView = null;

    private DownloadManager downloadManager;
    /**
     * Id returned by the latest enqueue; 0 until a download has been queued.
     */
    private long downloadId = 0;
    private MenuItem shareItem;

    int pageIndex = -1;

    /**
     * True when the title or the summary is non-empty; the panel opens only when this and the
     * visibility flag are both true.
     */
    private boolean hasCaption = false;
    private int pendingIndex = -1;
    /**
     * 1 means save and 2 means wallpaper; the same numbers serve as permission request codes so
     * onRequestPermissionsResult knows which action to resume.
     */
    private int pendingAction;

    private boolean openLinkInApp = false;
    private boolean shareEnabled = false;

    private int maxWidth = 1024;
    private int maxHeight = 1024;

    /**
     * Strings and sizes go into the argument bundle, which the framework keeps when it recreates
     * the fragment; the loader cannot be bundled and is kept in the static field.
     */
    public static RSSPhotoContentFragment newInstance(String mediaLink, String title, String link, String summary, String formattedDate,
                                                      boolean openLinkInApp, boolean initialCaptionVisibility, int maxWidth, int maxHeight, ImageLoader imageLoader) {
        RSSPhotoContentFragment f = new RSSPhotoContentFragment();

        Bundle args = new Bundle();
        args.putString("media_link", mediaLink);
        args.putString("title", title);
        args.putString("link", link);
        args.putString("summary", summary);
        args.putString("FORMATTED_DATE", formattedDate);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        args.putBoolean("INITIAL_CAPTION_VISIBILITY", initialCaptionVisibility);
        args.putInt("PARAM_MAX_WIDTH", maxWidth);
        args.putInt("PARAM_MAX_HEIGHT", maxHeight);

        f.setArguments(args);

        RSSPhotoContentFragment.imageLoader = imageLoader;

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The child views are looked up only when a loader exists; otherwise the bare layout is
        // returned and photoView stays null.
        View view = inflater.inflate(R.layout.middle_photo_content_fragment_layout, container, false);
        if (view != null && imageLoader != null) {
            photoView = (PhotoView) view.findViewById(R.id.image);
            progressView = (ImageView) view.findViewById(R.id.progressIcon);

            // Lets the pager take edge swipes only while the photo is at scale 1, so a zoomed
            // image pans to its edge instead of turning the page.
            photoView.setOnMatrixChangeListener(new MatrixChangeListener() {
                @Override
                public void onMatrixChanged() {
                    if (photoView != null) {
                        photoView.setAllowParentInterceptOnEdge(photoView.getScale() == 1.f);
                    }
                }
            });

            setLoadingVisible(this, true);

            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
            }

            TextView summaryView = (TextView) view.findViewById(R.id.summary);
            if (summaryView != null) {
                summaryView.setText(summary);
            }

            SlidingPanel panel = (SlidingPanel) view.findViewById(R.id.slidingPanel);
            if (panel != null) {
                // Starts the panel from the shared flag without animation, and keeps it closed for
                // pages with neither title nor summary.
                boolean caption = panelVisible && hasCaption;
                panel.setPanelShown(caption, false);
            }
        }

        return view;
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs after the view is attached, so the getView-based helpers can reach it here. Without a
     * photo view or with an empty media link, the placeholder is shown instead of loading.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPanelVisible(panelVisible, false);

        if (photoView != null && mediaLink != null && !mediaLink.equals("")) {

            // Clears any earlier image and background before the new request so a stale bitmap is
            // not shown while loading.
            photoView.setImageDrawable(null);
            photoView.setBackgroundDrawable(null);

            setLoadingVisible(this, true);

            // Local copy so the callbacks keep drawing into this view instance even after
            // onDestroyView clears the field.
            final PhotoView photoView = this.photoView;
            imageLoader.get(mediaLink, new ImageLoader.ImageListener() {

                private final int placeholderResId = 0;

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap newBitmap = response.getBitmap();
                    if (newBitmap != null) {
                        // A bitmap with either side of 2048 px or more is scaled down by
                        // BitmapUtils and the original recycled, e.g. 3000x2000 is scaled but
                        // 2047x2047 is not.
                        if (newBitmap.getHeight() >= 2048 || newBitmap.getWidth() >= 2048) {
                            Bitmap scaledBitmap = BitmapUtils.scaleDown(newBitmap);
                            newBitmap.recycle();
                            newBitmap = scaledBitmap;
                        }
                        photoView.setImageBitmap(newBitmap);
                        setLoadingVisible(RSSPhotoContentFragment.this, false);
                    } else {
                        if (placeholderResId != 0) {
                            photoView.setImageResource(placeholderResId);
                        } else if (!isImmediate) {
                            showPlaceholder(RSSPhotoContentFragment.this);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    showPlaceholder(RSSPhotoContentFragment.this);
                }

            }, maxWidth, maxHeight);

        } else {
            showPlaceholder(this);
        }
    }

    /**
     * Shows the progress icon and hides both the middle content and the image; a null fragment or
     * a fragment without a view is ignored. It also asks the runtime for a garbage collection.
     */
    public static void showPlaceholder(RSSPhotoContentFragment fragment) {
        if (fragment != null) {
            System.gc();
            View view = fragment.getView();
            if (view != null) {
                View progress = view.findViewById(R.id.progressIcon);
                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }

                View middleContent = view.findViewById(R.id.middleContent);
                if (middleContent != null) {
                    middleContent.setVisibility(View.GONE);
                }
                View image = view.findViewById(R.id.image);
                if (image != null) {
                    image.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * While loading, middleContent shows and the image is hidden; after it, the reverse. The
     * progress icon is hidden in both cases.
     */
    public static void setLoadingVisible(RSSPhotoContentFragment fragment, boolean loading) {
        if (fragment != null) {
            View view = fragment.getView();
            if (view != null) {
                View progress = view.findViewById(R.id.progressIcon);
                if (progress != null) {
                    progress.setVisibility(View.GONE);
                }

                View middleContent = view.findViewById(R.id.middleContent);
                if (middleContent != null) {
                    middleContent.setVisibility(loading ? View.VISIBLE : View.GONE);
                }

                View image = view.findViewById(R.id.image);
                if (image != null) {
                    image.setVisibility(!loading ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Writes the static flag first so pages created later start in the same state, then updates
     * this page's panel if its view exists; a page without a caption keeps its panel closed.
     */
    public final void setPanelVisible(boolean visible, boolean animate) {
        panelVisible = visible;

        View view = getView();
        if (view != null) {
            SlidingPanel panel = (SlidingPanel) view.findViewById(R.id.slidingPanel);
            if (panel != null) {
                boolean caption = visible && hasCaption;
                panel.setPanelShown(caption, animate);
            }
        }
    }


    /**
     * Drops the drawable, the background and the field so this fragment holds no reference to the
     * image once its view is gone.
     */
    @Override
    public void onDestroyView() {
        if (photoView != null) {
            photoView.setImageDrawable(null);
            photoView.setBackgroundDrawable(null);

            photoView = null;
        }

        System.gc();
        super.onDestroyView();
    }

    /**
     * Null argument strings become empty strings so the later equals calls and the hasCaption test
     * need no null checks. Missing size arguments fall back to 1024, and the options menu is
     * turned on only when arguments exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mediaLink = args.getString("media_link");
            if (mediaLink == null) {
                mediaLink = "";
            }
            title = args.getString("title");
            if (title == null) {
                title = "";
            }
            link = args.getString("link");
            if (link == null) {
                link = "";
            }
            openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);
            summary = args.getString("summary");
            if (summary == null) {
                summary = "";
            }

            formattedDate = args.getString("FORMATTED_DATE");
            if (formattedDate == null) {
                formattedDate = "";
            }

            // E.g. an empty title with summary "x" gives true; both empty gives false.
            hasCaption = !title.equals("") || !summary.equals("");

            maxWidth = args.getInt("PARAM_MAX_WIDTH", 1024);
            maxHeight = args.getInt("PARAM_MAX_HEIGHT", 1024);

            setHasOptionsMenu(true);
        }
    }


    /**
     * Does not inflate a menu itself; it looks up the share item in the menu the activity inflated
     * and sets it up only when sharing is enabled and the item exists.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        shareItem = menu.findItem(R.id.photo_share);
        if (shareEnabled && shareItem != null) {
            MenuItemHelper.setup(shareItem);
        }
    }

    /**
     * Save and wallpaper go through performAction with codes 1 and 2; caption_toggle is reported
     * as handled without any work here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.save_image:
                result = true;
                performAction(1);
                break;
            case R.id.set_as_wallpaper:
                result = true;
                performAction(2);
                break;
            case R.id.caption_toggle:
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Stores the action, then runs it at once if WRITE_EXTERNAL_STORAGE is granted. Otherwise it
     * requests the permission with the action number as request code, first showing a rationale
     * dialog when the system says one is due; only OK on that dialog goes on to the request.
     */
    private void performAction(int action) {
        pendingAction = action;

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //check if it should show permission request rationale
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.message_permission_rationale_external_storage), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                        }
                    }
                });
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            //have the permission so execute the action
            switch (action) {
                case 2:
                    setAsWallpaper();
                    break;
                case 1:
                    saveImage(false);
                    break;
            }
        }
    }

    /**
     * Both buttons share one listener, so the listener has to check which button was pressed.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .create()
                .show();
    }

    /**
     * Resumes the action that matches the request code only if the first result is granted; an
     * empty or denied result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper();
                }

                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveImage(false);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private static String getPicturesUri() {
        File file = null;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Sample Gallery");
        } else {
            file = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "Sample Gallery");
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        return "file://" + file.getAbsolutePath();
    }

    /**
     * Names the file from the media URL's last path segment: for ".../a/photo.png", saving gives
     * "photo.png" and wallpaper gives "wallpaper.png"; no extension gives "wallpaper.jpg", and no
     * usable segment gives "image.jpg" or "wallpaper.jpg". The download is then queued into the
     * gallery folder, and its id and the wallpaper flag are passed to
     * PhotoWallpaperReceiver.storeDownloadState.
     */
    private void saveImage(boolean setAsWallpaper) {
        Uri link = Uri.parse(mediaLink);
        if (link != null) {
            String fileName = link.getLastPathSegment();
            // Only the decoded segment's last name part is kept, and it is encoded again below, so
            // the file stays in the gallery folder.
            if (fileName != null) {
                fileName = new File(fileName).getName();
                if (fileName.equals(".") || fileName.equals(".."))
                    fileName = "";
            }
            if (setAsWallpaper) {
                if (fileName != null && !"".equals(fileName)) {
                    // The last dot marks the extension: "photo.png" gives index 5 and ".png";
                    // "photo" gives -1.
                    int extensionStart = fileName.lastIndexOf(".");
                    if (extensionStart >= 0) {
                        String extension = fileName.substring(extensionStart);
                        fileName = "wallpaper" + extension;
                    } else {
                        fileName = "wallpaper.jpg";
                    }
                } else {
                    fileName = "wallpaper.jpg";
                }
            } else {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image.jpg";
                }
            }

            String destinationUri = getPicturesUri();
            if (destinationUri != null) {
                // The name is URI-encoded before it is appended, e.g. "my photo.jpg" becomes
                // "my%20photo.jpg".
                destinationUri += File.separator + Uri.encode(fileName);
            }

            // The wallpaper always goes under one fixed name, so any earlier file there is deleted
            // and the media scanner is asked to rescan that path.
            if (destinationUri != null && setAsWallpaper) {
                Uri destination = Uri.parse(destinationUri);
                if (destination != null) {
                    File file = new File(destination.getPath());
                    if (file.exists()) {
                        file.delete();
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destination));
                    }
                }
            }

            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                DownloadManager.Request request = new DownloadManager.Request(link);

                if (setAsWallpaper) {
                    // The wallpaper notification title names the gallery folder, while a plain
                    // save names the file.
                    request.setTitle(getString(R.string.notification_wallpaper, "Sample Gallery"));
                } else {
                    request.setTitle(getString(R.string.notification_download, fileName));
                }

                if (destinationUri != null) {
                    request.setDestinationUri(Uri.parse(destinationUri));
                } else {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName);
                }

                // enqueue returns the id that identifies this download in later DownloadManager
                // queries.
                downloadId = downloadManager.enqueue(request);

                PhotoWallpaperReceiver.storeDownloadState(getActivity(), downloadId, setAsWallpaper);
            }
        }

    }

    /**
     * An empty media link does nothing. From API level 9 the wallpaper goes through the download
     * path with the wallpaper flag; older systems load the bitmap through the shared loader and
     * set it with SetWallpaperTask.
     */
    private void setAsWallpaper() {
        if (mediaLink != null && !mediaLink.equals("")) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                saveImage(true);
            } else {
                imageLoader.get(mediaLink, createLoadListener(this));
            }
        }
    }

    /**
     * Static, capturing only the fragment passed in. Every non-null bitmap it receives starts a
     * SetWallpaperTask with the fragment as callback; null bitmaps, including Volley's immediate
     * cache-miss call, and errors are ignored.
     */
    private static ImageLoader.ImageListener createLoadListener(RSSPhotoContentFragment fragment) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = null;
                if (response != null) {
                    bitmap = response.getBitmap();
                    if (bitmap != null) {
                        if (fragment != null) {
                            new SetWallpaperTask(fragment.getActivity(), fragment).execute(new Bitmap[]{bitmap});
                        }
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

    }

    /**
     * Callback from SetWallpaperTask, showing a long success or failure toast.
     */
    @Override
    public final void showResultToast(boolean result) {
        if (result) {
            Toast.makeText(getActivity(), R.string.message_wallpaper_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.message_wallpaper_failure, Toast.LENGTH_LONG).show();
        }
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent != null && context != null) {
                String action = intent.getAction();
                DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = dManager.query(query);

                    if (cursor != null) {
                        // An empty result, meaning no row for that id, ends the handling silently.
                        if (cursor.moveToFirst()) {
                            final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                            if (DownloadManager.STATUS_SUCCESSFUL == status) {

                                final String downloadedFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                Uri uri = Uri.parse(downloadedFile);

                                Intent chooserIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                                chooserIntent.setDataAndType(uri, "image/*");
                                chooserIntent.putExtra("mimeType", "image/*");

                                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                                context.startActivity(Intent.createChooser(chooserIntent, "Neither do I"));
                            }
                        }
                    }
                }
            }
        }
    };

}
