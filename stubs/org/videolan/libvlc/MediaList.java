/*
 * Stand-in for the video player library (org.videolan.libvlc), a renderer that is not here:
 * the part of its old API that ToupView calls.
 */
package org.videolan.libvlc;

import java.util.ArrayList;

public class MediaList {
	private final ArrayList<Media> m_list = new ArrayList<Media>();

	public void clear() {
		m_list.clear();
	}

	/** The flag is a playing option of the real player; the stand-in keeps every media alike. */
	public void add(Media media, boolean flag) {
		m_list.add(media);
	}

	Media get(int index) {
		return m_list.get(index);
	}
}
