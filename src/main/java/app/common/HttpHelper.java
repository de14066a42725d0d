/*
 * Static HTTP and file helpers build query URLs, fetch a response body as a UTF-8 string, and
 * download into a file through a temporary ".dl" file that is then renamed into place. Both
 * network paths ask for gzip and set 20-second connect and read timeouts. They unwrap gzip only
 * when the server's Content-Encoding header says so. readString is shared by the string fetch and
 * the local file reader.
 */
package app.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import app.api.ApiParam;
import app.query.QueryEncoder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class HttpHelper {
	
	public static URL buildUrl(String host, List<ApiParam> params) throws MalformedURLException {
		String suffix = host.endsWith("?") ? "" : "?";
		return new URL(host + suffix + QueryEncoder.encode(params, "UTF-8"));
	}
	
	/**
	 * Always downloads, skipping the Last-Modified comparison in downloadFileConditionally.
	 */
	public static void downloadFile(URL url, File destFile) throws IOException {
		downloadFileConditionally(url, destFile, true);
	}

	public static String fetchString(URL url) throws IOException {
		HttpURLConnection conn = null;
		InputStream src = null;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			// openInputStream checks the Content-Encoding response header to decide whether to
			// wrap the body in a GZIPInputStream, since asking for gzip does not mean the server
			// used it.
			src = openInputStream(conn);
			return readString(src);
		} finally {
			// Close errors are swallowed so they cannot replace the returned string or the
			// exception thrown from the try block.
			if (src != null ) { try { src.close(); } catch ( IOException ignore ) { } }
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String getFileName(URL url) {
		String path = url.getPath();
		// Returns the text after the last slash, so "/img/logo.png" gives "logo.png"; a path with
		// no slash comes back unchanged.
		int pos = path.lastIndexOf('/');
		if (pos < 0) {
			return path;
		} else if (pos >= path.length()) {
			return "";
		} else {
			return path.substring(pos + 1);
		}
	}

	public static Bitmap decodeScaledBitmap(Resources res, File f) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Treats every file as drawn for xxhdpi (480 dpi) and lets the decoder scale it to the
		// screen density, so a 300-pixel-wide image comes out 150 pixels wide on a 240 dpi screen.
		options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
		options.inTargetDensity = res.getDisplayMetrics().densityDpi;
		return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	}

	public static String readString(InputStream src) throws IOException {
		byte[] buf = new byte[8192];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while (true) {
			int cby = src.read(buf);
			if (cby < 0) {
				// Bytes are decoded only after the stream ends, so a multi-byte UTF-8 character
				// split across two reads stays intact.
				return baos.toString("UTF-8");
			}
			baos.write(buf, 0, cby);
		}
	}

	public static String readFileString(File f) throws IOException {
		FileInputStream src = null;
		try {
			src = new FileInputStream(f);
			return readString(src);
		} finally {
			if (src != null) {
				src.close();
			}
		}
	}

	/**
	 * Returns true when a new file was written and false when the existing local copy was kept.
	 */
	public static boolean downloadFileConditionally(URL url, File destFile, boolean forceDownload) throws IOException {
		HttpURLConnection conn = null;
		InputStream src = null;
		BufferedOutputStream dest = null;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setRequestProperty("Accept-Encoding", "gzip");
			
			// The server's Last-Modified time is compared with the file's only when the download
			// is not forced and a readable copy exists; HttpURLConnection reports 0 when the
			// header is absent, so in that case the copy is kept.
			if (!forceDownload && destFile.exists() && destFile.canRead()) {
				long lastModified = destFile.lastModified();
				if (conn.getLastModified() <= lastModified) {
					return false;
				}
			}
			// For a status of 400 or more the error body is read instead, and it is written to the
			// destination like any other body.
			if (conn.getResponseCode() >= 400) {
				src = openErrorStream(conn);
			} else {
				src = openInputStream(conn);
			}
			// Writing to a ".dl" sibling leaves the existing destination untouched until the whole
			// body has arrived; a temp file left over from an earlier attempt is deleted first.
			File tempDestFile = new File(destFile.getAbsolutePath() + ".dl");
			if (tempDestFile.exists()) {
				tempDestFile.delete();
			}
			int cby;
			dest = new BufferedOutputStream(new FileOutputStream(tempDestFile));
			byte[] buf = new byte[8192];
			while (true) {
				cby = src.read(buf);
				if (cby < 0) {
					break;
				}
				dest.write(buf, 0, cby);
			}
			// Closed before the rename, so the renamed file holds all the data.
			dest.close();
			dest = null;
			// The old file is deleted before the rename so that no existing target is in the way.
			if (destFile.exists()) {
				destFile.delete();
			}
			// If the rename fails, the temp file is removed and the caller gets an IOException.
			if (!tempDestFile.renameTo(destFile)) {
				tempDestFile.delete();
				throw new IOException("Unable to rename downloaded file");
			}
			return true;
		} finally {
			if (src != null) { try { src.close(); } catch ( IOException ignore ) { } }
			if (conn != null) {
				conn.disconnect();
			}
			// dest is still set only when the copy loop threw, and the open file handle is
			// released here.
			if (dest != null) {
				dest.close();
			}
		}
	}

	private static InputStream openInputStream(HttpURLConnection conn) throws IOException {
		String encoding = conn.getHeaderField("Content-Encoding");
		if ("gzip".equals(encoding)) {
			return new GZIPInputStream(conn.getInputStream());
		} else {
			return conn.getInputStream();
		}
	}
	
	private static InputStream openErrorStream(HttpURLConnection conn) throws IOException {
		String encoding = conn.getHeaderField("Content-Encoding");
		if ("gzip".equals(encoding)) {
			return new GZIPInputStream(conn.getErrorStream());
		} else {
			return conn.getErrorStream();
		}
	}
}
