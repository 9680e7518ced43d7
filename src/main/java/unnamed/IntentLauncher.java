/*
 * Turns links into activity starts. openInBrowser hands any URL to ACTION_VIEW. createIntent
 * rewrites an sms or smsto link as an ACTION_SENDTO intent that carries its message in sms_body.
 * launchComponent maps a component link, through UriInspector, to a screen of this app and asks
 * the package manager before starting it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for links that leave a screen.
 */
public final class IntentLauncher {

    private IntentLauncher() {
    }

    /** Opens a URL with ACTION_VIEW; throws ActivityNotFoundException when nothing can show it. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android refuses an activity start from a context that is not an Activity unless the
        // intent asks for a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * An SMS intent for "sms:" / "smsto:" links: the number as the data and a "body" parameter
     * as the message text. defaultScheme is used when the link has no scheme.
     */
    public static Intent createIntent(Uri uri, String defaultScheme) {
        String scheme = uri.getScheme() != null ? uri.getScheme() : defaultScheme;
        String part = uri.getEncodedSchemeSpecificPart();
        String query = null;
        // The encoded part is split by hand: "smsto:555?body=hi%20you" gives part "555" and query
        // "body=hi%20you".
        int q = part.indexOf('?');
        if (q >= 0) {
            query = part.substring(q + 1);
            part = part.substring(0, q);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + part.replaceFirst("^/+", "")));
        if (query != null) {
            // getQueryParameter works only on hierarchical URIs, so the query is parsed again
            // behind a placeholder host; in the example above the body decodes to "hi you".
            String body = Uri.parse("sms://x?" + query).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }

    /**
     * Starts the app's screen that a component URI names ("mivorio:Rss96205" starts
     * &lt;package&gt;.Rss96205). Returns false when the app has no such screen.
     */
    public static boolean launchComponent(Activity activity, Uri uri) {
        String name = UriInspector.getComponentName(uri);
        if (name.isEmpty()) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + name);
        // resolveActivity is null when no activity is declared under that class name, so no
        // ActivityNotFoundException can follow.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
