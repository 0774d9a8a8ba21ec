/*
 * Stand-in for the video player library (org.videolan.libvlc), a renderer that is not here:
 * the part of its old API that ToupView calls.
 */
package org.videolan.libvlc;

public class Media {
	final String m_uri;

	public Media(LibVLC libVLC, String uri) {
		m_uri = uri;
	}
}
