package com.melmelor.file;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Runs while FileView is in edit mode. Every half second it broadcasts "CheckStatus" with MARK,
 * the number of checked entries of the open FileView, so that FileView can enable the toolbar.
 */
public class FileService extends Service {
	/**
	 * Milliseconds between two broadcasts.
	 */
	private static final int CHECK_PERIOD = 500;

	private Handler m_handler = new Handler(Looper.getMainLooper());

	private Runnable m_check = new Runnable() {
		public void run() {
			int iMark = 0;
			// When FileView.fl or its mData is null, a count of 0 is still broadcast.
			if (FileView.fl != null && FileView.fl.mData != null) {
				for (ListItemInf item : FileView.fl.mData) {
					if (item.cCheck) {
						iMark++;
					}
				}
			}
			Intent intent = new Intent("CheckStatus");
			intent.putExtra("MARK", iMark);
			sendBroadcast(intent);
			// The task reposts itself until onDestroy removes it, so it keeps reporting every 500
			// ms, zero counts included.
			m_handler.postDelayed(this, CHECK_PERIOD);
		}
	};

	public void onCreate() {
		super.onCreate();
		// The first report is sent right away, without waiting a period.
		m_handler.post(m_check);
	}

	public void onDestroy() {
		m_handler.removeCallbacks(m_check);
		super.onDestroy();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}
}
