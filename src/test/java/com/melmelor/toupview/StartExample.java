package com.melmelor.toupview;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches ToupView as Android launches its launcher activity, lets discovery run
 * against the camera's stand-in, and prints what the screen shows. Run by the README's start
 * command, with -Dcamera.url=stubs/frame.png for a camera that answers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup runs create, start and resume, as a launch does.
		ActivityController<ToupView> controller = Robolectric.buildActivity(ToupView.class, launch).setup();
		ToupView activity = controller.get();
		// Discovery runs on ToupView's own threads; the host's main loop runs what they post.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(); i++) {
			// Up to 100 rounds of 100 ms, about 10 s, while the searching dialog shows.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives the threads time to post what follows the search, such as an alert or a toast.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog shown = ShadowDialog.getLatestDialog();
		// Only a showing alert is printed, as when no camera answers.
		if (shown instanceof AlertDialog && shown.isShowing()) {
			System.out.println("Alert: " + shadowOf((AlertDialog) shown).getMessage());
		}
		System.out.println("Screen: " + activity.getTitle());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// The layout size shows how the video was fitted to the screen.
		SurfaceView video = (SurfaceView) activity.findViewById(R.id.surface_view);
		System.out.println("Video playing: " + activity.isPlaying() + ", size " + activity.getVideoWidth()
				+ "x" + activity.getVideoHeight() + ", shown at " + video.getLayoutParams().width
				+ "x" + video.getLayoutParams().height);
		controller.pause().stop().destroy();
	}
}
