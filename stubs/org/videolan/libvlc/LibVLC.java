/*
 * Stand-in for the video player library (org.videolan.libvlc), a renderer that is not here:
 * the part of its old API that ToupView calls.
 *
 * It plays a media by opening its file URI as the stream's picture: the picture's size is the
 * video size, snapshots are that picture scaled, and a recording is a file that stays open
 * until the recording stops. A media that can't be opened reports an error to the handlers.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LibVLC {
	public static final int AOUT_OPENSLES = 2;

	private static LibVLC s_instance;

	private final MediaList m_mediaList = new MediaList();
	private String m_picturePath = null;
	private int m_width = 0;
	private int m_height = 0;
	private boolean m_bPlaying = false;
	private Surface m_surface = null;
	private IVideoPlayer m_player = null;
	private FileOutputStream m_record = null;

	public static synchronized LibVLC getInstance() {
		if (s_instance == null)
			s_instance = new LibVLC();
		return s_instance;
	}

	/** The real player starts again here with the options set; the stand-in has none to apply. */
	public static void restart(Context context) {
	}

	/** A path becomes a file URI; a URI stays as it is. */
	public static String PathToURI(String path) {
		if (path.contains("://"))
			return path;
		return Uri.fromFile(new File(path)).toString();
	}

	// Options of the real player's decoder and audio output; the stand-in draws no video and
	// plays no sound.
	public void setSubtitlesEncoding(String encoding) {
	}

	public void setAout(int aout) {
	}

	public void setTimeStretching(boolean enable) {
	}

	public void setChroma(String chroma) {
	}

	public void setVerboseMode(boolean verbose) {
	}

	public void setNetworkCaching(int milliseconds) {
	}

	public MediaList getMediaList() {
		return m_mediaList;
	}

	public void playIndex(int index) {
		stop();
		m_picturePath = null;
		Uri uri = Uri.parse(m_mediaList.get(index).m_uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		if ("file".equals(uri.getScheme()) && new File(uri.getPath()).isFile()) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(uri.getPath(), options);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
			return;
		}
		m_picturePath = uri.getPath();
		m_width = options.outWidth;
		m_height = options.outHeight;
		m_bPlaying = true;
		reportSize();
	}

	public void play() {
		if (m_picturePath != null)
			m_bPlaying = true;
	}

	public void stop() {
		m_bPlaying = false;
	}

	public boolean isPlaying() {
		return m_bPlaying;
	}

	/**
	 * The surface is only stored, never drawn on, unlike the real player, which renders video
	 * frames into it.
	 */
	public void attachSurface(Surface surface, IVideoPlayer player) {
		m_surface = surface;
		m_player = player;
		reportSize();
	}

	public void detachSurface() {
		m_surface = null;
		m_player = null;
	}

	public void closeAout() {
	}

	public void destroy() {
		videoRecordStop();
		stop();
		detachSurface();
		m_picturePath = null;
		synchronized (LibVLC.class) {
			if (s_instance == this)
				s_instance = null;
		}
	}

	private void reportSize() {
		if (m_surface != null && m_player != null && m_bPlaying)
			m_player.setSurfaceSize(m_width, m_height, m_width, m_height, 1, 1);
	}

	/** Writes the picture scaled to width x height: JPEG for a .jpg path, else PNG. */
	public boolean takeSnapShot(String path, int width, int height) {
		if (!m_bPlaying || width == 0 || height == 0)
			return false;
		Bitmap frame = BitmapFactory.decodeFile(m_picturePath);
		if (frame == null)
			return false;
		Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".jpg")
				? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		try (FileOutputStream out = new FileOutputStream(path)) {
			return scaled.compress(format, 90, out);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean videoIsRecording() {
		return m_record != null;
	}

	/** Creates the recording file, the path plus ".mp4". */
	public boolean videoRecordStart(String path) {
		if (!m_bPlaying || m_record != null)
			return false;
		try {
			// Nothing is ever written, so the recording stays an empty file, unlike the real
			// player, which records video.
			m_record = new FileOutputStream(path + ".mp4");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean videoRecordStop() {
		if (m_record == null)
			return false;
		try {
			m_record.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			m_record = null;
		}
	}
}
