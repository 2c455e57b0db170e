/*
 * Gives FileDownloader its network steps. openConnection configures an HttpURLConnection without
 * connecting, hasUnacceptableContentType inspects the response's type, and download streams the
 * body into a file. The methods share no state; each works only on the connection it is given.
 * Progress flows out through a ProgressListener, which sets the reporting interval and can stop
 * the copy, and download disconnects the connection whether it returns or throws.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * The HTTP side of FileDownloader: opening a connection, checking its content type and copying
 * its body into a file while reporting progress.
 */
public final class HttpHelper {

	/** Told the size of a download and its progress; answers whether to stop. */
	public interface ProgressListener {
		/** The number of bytes between two progress reports. */
		int getChunkSize();

		/** Reports the bytes copied so far; true stops the download. */
		boolean reportProgress(long progressBytes);

		/** The size of the download, -1 when the server does not say. */
		void setTotalBytes(long totalBytes);
	}

	private HttpHelper() {
	}

	/**
	 * Opens an HTTP connection with the given Accept and User-Agent headers (each left out when
	 * null) and timeouts in milliseconds. Null for an address that is not HTTP.
	 */
	public static HttpURLConnection openConnection(final String url, final String acceptHeader, final String userAgent, final int connectTimeout, final int readTimeout) throws IOException {
		// A malformed address throws here; an address with another scheme, such as file:, yields a
		// non-HTTP connection and so null.
		URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		httpConnection.setConnectTimeout(connectTimeout);
		httpConnection.setReadTimeout(readTimeout);
		if (acceptHeader != null) {
			httpConnection.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			httpConnection.setRequestProperty("User-Agent", userAgent);
		}
		return httpConnection;
	}

	/**
	 * True when the response's content type is one of the given types, compared without case and
	 * without parameters such as "; charset=utf-8".
	 */
	public static boolean hasUnacceptableContentType(final HttpURLConnection connection, final Collection<String> unacceptableMimeTypes) {
		String contentType = connection.getContentType();
		// With no content type there is nothing to reject, so the response is accepted.
		if (contentType == null) {
			return false;
		}
		// Only the part before the first ';' counts: "Audio/MPEG; charset=x" becomes "Audio/MPEG",
		// which matches "audio/mpeg".
		String mimeType = contentType.split(";")[0].trim();
		for (String unacceptable : unacceptableMimeTypes) {
			if (mimeType.equalsIgnoreCase(unacceptable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body into the file, reporting progress every chunk. When the listener
	 * stops it, the partial file is deleted; so it is when the copy fails.
	 */
	public static void download(final HttpURLConnection connection, final File toFile, final ProgressListener listener) throws IOException {
		try {
			// getContentLength is -1 when the server sends no length, which is passed on as is.
			listener.setTotalBytes(connection.getContentLength());
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			boolean stopped = false;
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long reportedBytes = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Reports fall on read boundaries: with a 65536-byte chunk and 8192-byte
					// reads, the first report comes at 65536 bytes, and a final remainder smaller
					// than a chunk is never reported; a chunk size of zero or less reports after
					// every read.
					if (progressBytes - reportedBytes >= listener.getChunkSize()) {
						reportedBytes = progressBytes;
						if (listener.reportProgress(progressBytes)) {
							stopped = true;
							break;
						}
					}
				}
			} catch (IOException e) {
				// A failed copy is treated like a stop, so the partial file is deleted before the
				// exception moves on.
				stopped = true;
				throw e;
			} finally {
				out.close();
				in.close();
				// The delete runs after both streams are closed, so the file is no longer held
				// open.
				if (stopped) {
					toFile.delete();
				}
			}
		} finally {
			// The outer finally disconnects even when getInputStream or opening the file throws.
			connection.disconnect();
		}
	}
}
