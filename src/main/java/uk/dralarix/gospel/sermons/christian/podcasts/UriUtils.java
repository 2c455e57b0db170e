/*
 * Sorts the links that a web page screen meets and turns them into what Android needs to follow
 * them. isAppLink and isWebUrl classify a link by its scheme, and openLink starts one of the app's
 * own activities. The other helpers rewrite phone, sms and other links, or make their display
 * text. The methods share no state and can be called in any order.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * The link handling of the web page screens: which links the WebView loads itself, the forms in
 * which the others go to an outside app, and the intents that open them.
 */
public final class UriUtils {

	private UriUtils() {
	}

	/**
	 * True for the app's own links, "andromo://<Screen>/<page>", which open one of the app's
	 * screens.
	 */
	public static boolean isAppLink(final Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/**
	 * Opens the screen an app link names, handing it the link's path as the page to show (the
	 * web page screens load it from their asset folder). False when the app has no such screen.
	 */
	public static boolean openLink(final Activity activity, final Uri uri) {
		// The host is the activity's simple class name: a link with host "Html159385" and path
		// "/index.html" opens <package>.Html159385 with the page extra "/index.html".
		String screen = uri.getHost();
		if (screen == null || screen.length() == 0) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(activity, activity.getPackageName() + "." + screen);
		// Resolving first lets a link to a screen the manifest lacks return false without starting
		// anything.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			return false;
		}
		String page = uri.getPath();
		if (page != null && page.length() > 0) {
			intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.NAVIGATION_PAGE", page);
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** True for the addresses the WebView loads in place: web pages, local files and about:. */
	public static boolean isWebUrl(final Uri uri) {
		String scheme = uri.getScheme();
		// The comparison is case-sensitive, so only lowercase schemes match.
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
	}

	/** A tel: link with the number's visual separators (spaces, dashes, brackets) dropped. */
	public static Uri normalizeUri(final Uri uri) {
		// Whatever the input scheme, the result is tel:; for "tel:123-456" the number part becomes
		// "123456".
		return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}

	/**
	 * The link to hand to an outside app. The number the callers pass names the kind of link
	 * (5432 dial, sms and store links; 5418 mail and map links; 5383 video links); the links reach
	 * here whole, so each kind is handed on as it is.
	 */
	public static Uri convert(final Uri uri, final int kind) {
		return uri;
	}

	/** A link of another scheme in its http form, for the browser. */
	public static Uri toHttpUri(final Uri uri) {
		// Only the scheme changes; the host, path and query stay as they were.
		return uri.buildUpon().scheme("http").build();
	}

	/** The intent for an sms: or smsto: link: a message to write for smsto:, a view of sms:. */
	public static Intent buildIntent(final Uri uri, final String scheme) {
		// The scheme comes from the caller, not from the Uri.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an address in the browser; throws ActivityNotFoundException when no app takes it.
	 */
	public static void openUrl(final Context context, final String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** A link as shown in a message: decoded. */
	public static String toDisplayString(final Uri uri) {
		// Percent escapes are undone, so "%20" shows as a space.
		return Uri.decode(uri.toString());
	}

	/** A web address as shown in a message: without its http:// or https:// and a closing slash. */
	public static String toReadable(final String url) {
		String readable = url.replaceFirst("^https?://", "");
		if (readable.endsWith("/")) {
			readable = readable.substring(0, readable.length() - 1);
		}
		return readable;
	}
}
