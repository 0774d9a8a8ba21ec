/*
 * Stand-in for the video player library (org.videolan.libvlc), a renderer that is not here:
 * the part of its old API that ToupView calls.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
	/** The player reports the video's size to the view that shows it. */
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
