/*
 * Stand-in for the video player library (org.videolan.libvlc), a renderer that is not here:
 * the part of its old API that ToupView calls.
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
	public static final int MediaPlayerEncounteredError = 1;

	private static EventHandler s_instance;
	private final ArrayList<Handler> m_handlers = new ArrayList<Handler>();

	public static synchronized EventHandler getInstance() {
		if (s_instance == null)
			s_instance = new EventHandler();
		return s_instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!m_handlers.contains(handler))
			m_handlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		m_handlers.remove(handler);
	}

	/** Each handler gets the event in its message's data, under "event". */
	synchronized void callback(int event) {
		for (Handler handler : m_handlers) {
			Bundle data = new Bundle();
			data.putInt("event", event);
			Message msg = Message.obtain(handler);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
