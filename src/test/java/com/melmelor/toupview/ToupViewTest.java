package com.melmelor.toupview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelor.file.FileView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToupViewTest {
	/**
	 * Resolved against the working folder, so the tests run from the module's root.
	 */
	private static final String FRAME = new File("stubs/frame.png").getAbsolutePath();

	private ActivityController<ToupView> m_controller;
	private ToupView m_activity;

	@After
	public void tearDown() {
		if (m_controller != null) {
			m_controller.pause().stop().destroy();
		}
		System.clearProperty("camera.url");
		System.clearProperty("camera.flags");
	}

	/** Launches ToupView with the camera's stand-in set up by url and flags (null: not set). */
	private void start(String url, String flags) {
		// Ends any earlier launch first, so one ToupView runs at a time when a test launches
		// again.
		if (m_controller != null) {
			m_controller.pause().stop().destroy();
		}
		// Set before the build, as the launch reads them.
		if (url == null) System.clearProperty("camera.url"); else System.setProperty("camera.url", url);
		if (flags == null) System.clearProperty("camera.flags"); else System.setProperty("camera.flags", flags);
		m_controller = Robolectric.buildActivity(ToupView.class).setup();
		m_activity = m_controller.get();
	}

	/** Launches ToupView with a camera and waits until the video plays and listening began. */
	private void startCamera(String flags) {
		// Counted before the launch, so the wait ends on a toast of this launch.
		int toasts = ShadowToast.shownToastCount();
		start(FRAME, flags);
		Host.idleUntil(() -> m_activity.isPlaying() && ShadowToast.shownToastCount() > toasts);
		idle(100);	// the notifications queued during discovery
	}

	private static void idle(long millis) {
		try {
			// The sleep gives ToupView's threads time to post before the looper runs what they
			// posted.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T find(int id) {
		return m_activity.findViewById(id);
	}

	private AlertDialog waitForAlert() {
		Host.idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is an AlertDialog too, so it is ruled out to skip the searching
			// dialog.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String str(int id) {
		return m_activity.getString(id);
	}

	private PopupWindow openPanel(int button) {
		find(button).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		return pw;
	}

	/** A tap outside the panel, as on the button again, reaches the panel as ACTION_OUTSIDE. */
	private static void tapOutside(PopupWindow pw) {
		// Sent to the panel's root view as a tap outside it would arrive.
		pw.getContentView().getRootView().dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
		assertFalse(pw.isShowing());
	}

	/** A user's drag of a bar to progress. */
	private static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		// Runs what the progress change posted before the drag ends, as between a user's moves.
		shadowOf(Looper.getMainLooper()).idle();
		listener.onStopTrackingTouch(bar);
	}

	private static String text(View panel, int id) {
		return ((TextView) panel.findViewById(id)).getText().toString();
	}

	private static File imageDir() {
		return new File(Environment.getExternalStorageDirectory(), "MelmeLor");
	}

	@Test
	public void startFindsCameraPlaysAndListens() {
		// the camera's exposure time, sent before the screen has read the parameters in
		Robolectric.buildActivity(ToupView.class).create().get().nativeNotify(1, 5000);
		startCamera(null);
		// The first dialog shown is the searching one, closed once the camera is found.
		Dialog searching = ShadowDialog.getShownDialogs().get(0);
		assertEquals(str(R.string.str_init_searching), shadowOf((ProgressDialog) searching).getMessage());
		assertFalse(searching.isShowing());
		assertTrue(m_activity.isPlaying());
		assertEquals("listen start", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithoutCameraAlertsAndOkEndsDiscovery() {
		start(null, null);
		AlertDialog alert = waitForAlert();
		assertEquals(str(R.string.str_error_wifi), shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
		int dialogs = ShadowDialog.getShownDialogs().size();
		m_controller.pause().resume();
		// Resuming starts no new discovery: no further dialog is shown.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(m_activity.isPlaying());
	}

	@Test
	public void playerErrorShowsConnectFailedAlert() {
		// A camera url to a file that does not exist makes the player fail.
		start(new File("stubs/missing.png").getAbsolutePath(), null);
		AlertDialog alert = waitForAlert();
		assertEquals(str(R.string.str_error_wifi), shadowOf(alert).getMessage());
		assertFalse(m_activity.isPlaying());
		// a pinch once the player is released resizes nothing
		ViewGroup.LayoutParams lp = find(R.id.surface_view).getLayoutParams();
		int width = lp.width;
		touch(MotionEvent.ACTION_MOVE, 100, 200);
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 100, 400);
		assertEquals(width, lp.width);
	}

	/** The surface's size that fits a w x h screen with the video's 4:3. */
	private static int[] fit(int w, int h) {
		float ar = 320f / 240f;
		// A narrower screen is filled in width, a wider one in height: 1080x1920 gives 1080x810,
		// and 1920x1080 gives 1440x1080.
		return (float) w / h < ar ? new int[] { w, (int) (w / ar) } : new int[] { (int) (h * ar), h };
	}

	private void assertSurface(int width, int height) {
		ViewGroup.LayoutParams lp = find(R.id.surface_view).getLayoutParams();
		assertEquals(width + "x" + height, lp.width + "x" + lp.height);
	}

	@Test
	public void liveViewFitsTheScreenAndAgainOnRotation() {
		startCamera(null);
		View decor = m_activity.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		// The default qualifiers give a portrait window.
		assertTrue(w < h);
		int[] portrait = fit(w, h);
		assertSurface(portrait[0], portrait[1]);

		RuntimeEnvironment.setQualifiers("+land");
		// After the rotation the surface fits the swapped sides.
		m_controller.configurationChange();
		int[] landscape = fit(h, w);
		assertSurface(landscape[0], landscape[1]);
	}

	/**
	 * One pointer per x, all at y 200, so with two pointers the gap is their x difference.
	 */
	private void touch(int action, float... xs) {
		int n = xs.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 200;
		}
		long now = SystemClock.uptimeMillis();
		// Built with all pointers, so a MOVE with two is read as a pinch.
		m_activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void tapTogglesControlBarAndPinchZoomsWithinBounds() {
		startCamera(null);
		View bar = find(R.id.controlbar);
		// A tap is a down then an up with one pointer; each tap toggles the control bar.
		touch(MotionEvent.ACTION_DOWN, 150);
		touch(MotionEvent.ACTION_UP, 150);
		assertEquals(View.VISIBLE, bar.getVisibility());
		touch(MotionEvent.ACTION_DOWN, 150);
		touch(MotionEvent.ACTION_UP, 150);
		assertEquals(View.GONE, bar.getVisibility());

		View decor = m_activity.getWindow().getDecorView();
		int[] full = fit(decor.getWidth(), decor.getHeight());
		touch(MotionEvent.ACTION_MOVE, 100, 200);	// the gap at the pinch's start
		touch(MotionEvent.ACTION_MOVE, 100, 210);
		touch(MotionEvent.ACTION_MOVE, 100, 240);	// grows, but not past the screen
		assertSurface(full[0], full[1]);
		touch(MotionEvent.ACTION_MOVE, 100, 160);	// shrinks by 20 pixels
		// The width follows the height at 4:3 and is truncated.
		assertSurface((int) ((full[1] - 20) * 4f / 3f), full[1] - 20);
		for (int gap = 50; gap > 0; gap -= 5) {
			touch(MotionEvent.ACTION_MOVE, 100, 100 + gap);
		}
		// The shrinking stops at 160x90, however small the gap gets.
		assertSurface(160, 90);
	}

	@Test
	public void captureSavesPictureAndShowsThumbnail() throws Exception {
		startCamera(null);
		// delete succeeds only on an empty folder, so nothing was saved yet; the capture must make
		// the folder again.
		assertTrue(imageDir().delete());
		find(R.id.btn_capture).performClick();
		File[] pictures = imageDir().listFiles();
		assertEquals(1, pictures.length);
		// img_ then 14 digits then .png.
		assertTrue(pictures[0].getName().matches("img_\\d{14}\\.png"));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pictures[0].getPath(), options);
		assertEquals(320, options.outWidth);
		assertEquals(240, options.outHeight);
		assertTrue(((ImageButton) find(R.id.btn_view)).getDrawable() instanceof BitmapDrawable);

		File blocker = new File(Environment.getExternalStorageDirectory(), "blocker");
		assertTrue(blocker.createNewFile());
		// A file in the place of a parent folder makes the save fail.
		m_activity.setRootDir(blocker.getPath() + "/sub");
		find(R.id.btn_capture).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(str(R.string.str_picsave_failed)));
	}

	@Test
	public void recordStartsStopsAndEndsWhenLeaving() throws Exception {
		startCamera(null);
		View capture = find(R.id.btn_capture), record = find(R.id.btn_record), change = find(R.id.btn_change);
		TextView timer = find(R.id.text_mode);
		change.performClick();
		// The change button swaps the capture button for the record button.
		assertEquals(View.GONE, capture.getVisibility());
		assertEquals(View.VISIBLE, record.getVisibility());

		record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, timer.getVisibility());
		assertTrue(imageDir().listFiles()[0].getName().matches("video_\\d{14}\\.mp4"));
		// While recording, the change and view buttons do nothing.
		change.performClick();
		assertEquals(View.VISIBLE, record.getVisibility());
		find(R.id.btn_view).performClick();
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
		// The timer follows real time, so a real second passes before the looper shows it.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("00:00:01", timer.getText().toString());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is refused with a warning while recording.
		assertFalse(m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(str(R.string.str_return_waring), ShadowToast.getTextOfLatestToast());
		assertFalse(m_activity.isFinishing());

		record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(str(R.string.str_recordsave_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, timer.getVisibility());
		change.performClick();
		assertEquals(View.VISIBLE, capture.getVisibility());

		change.performClick();
		record.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		int toasts = ShadowToast.shownToastCount();
		m_controller.pause();
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing while recording stops and saves it, with exactly one toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(str(R.string.str_recordsave_success), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, timer.getVisibility());
		m_controller.resume();
	}

	@Test
	public void whiteBalancePanelSetsCameraAndFollowsNotifications() {
		startCamera(null);
		PopupWindow pw = openPanel(R.id.btn_wb);
		View panel = pw.getContentView();
		assertEquals(View.VISIBLE, find(R.id.arrow_wb).getVisibility());
		SeekBar ct = panel.findViewById(R.id.control_ctbar);
		SeekBar tint = panel.findViewById(R.id.control_tintbar);
		// 6503 in 2000..15000 over 1000 steps
		assertEquals(346, ct.getProgress());
		assertEquals("6503", text(panel, R.id.tv_ct_value));

		drag(ct, 500);
		// 500 steps of 13 over 2000 gives 8500.
		assertEquals("8500", text(panel, R.id.tv_ct_value));
		drag(tint, 0);
		assertEquals("200", text(panel, R.id.tv_tint_value));

		panel.findViewById(R.id.btn_default_wb).performClick();
		// The defaults return by the camera's notifications, so the bars change later.
		Host.idleUntil(() -> ct.getProgress() == 346 && tint.getProgress() == 347);
		assertEquals("6503", text(panel, R.id.tv_ct_value));
		assertEquals("1000", text(panel, R.id.tv_tint_value));

		tapOutside(pw);
		// Closing the panel hides its arrow.
		assertEquals(View.GONE, find(R.id.arrow_wb).getVisibility());
	}

	@Test
	public void panelsChosenByCameraFlags() {
		// white balance gains: red, green and blue bars
		startCamera("0x49");
		View panel = openPanel(R.id.btn_wb).getContentView();
		SeekBar red = panel.findViewById(R.id.control_wbrbar);
		assertTrue(red.isEnabled());
		drag(red, 1000);
		// The full bar shows the top gain.
		assertEquals("127", text(panel, R.id.tv_wbr_value));

		// UVC: auto white balance with temperature, and low-light exposure
		startCamera("0x21");
		PopupWindow pw = openPanel(R.id.btn_wb);
		panel = pw.getContentView();
		CheckBox auto = panel.findViewById(R.id.check_autowb);
		SeekBar ct = panel.findViewById(R.id.control_awbctbar);
		assertFalse(auto.isChecked());
		assertTrue(ct.isEnabled());
		auto.performClick();
		// Auto white balance disables the temperature bar.
		assertFalse(ct.isEnabled());
		tapOutside(pw);
		assertNotNull(openPanel(R.id.btn_exposure).getContentView().findViewById(R.id.check_lowlight));

		// flags are compared whole: one more flag gives the temperature and tint panels
		startCamera("0x4B");
		pw = openPanel(R.id.btn_wb);
		assertNotNull(pw.getContentView().findViewById(R.id.control_tintbar));
		tapOutside(pw);
		assertNotNull(openPanel(R.id.btn_exposure).getContentView().findViewById(R.id.control_expbar));
	}

	@Test
	public void exposurePanelAutoManualAndDefaults() {
		startCamera(null);
		View panel = openPanel(R.id.btn_exposure).getContentView();
		CheckBox auto = panel.findViewById(R.id.check_autoexp);
		SeekBar target = panel.findViewById(R.id.control_expbar);
		SeekBar time = panel.findViewById(R.id.control_exptimebar);
		SeekBar gain = panel.findViewById(R.id.control_gainbar);
		assertTrue(auto.isChecked());
		assertTrue(target.isEnabled());
		// Auto exposure enables the target bar and disables time and gain; manual is the reverse.
		assertFalse(time.isEnabled());

		auto.performClick();
		assertFalse(target.isEnabled());
		assertTrue(time.isEnabled() && gain.isEnabled());
		drag(time, 100);
		assertEquals("21.0ms", text(panel, R.id.tv_exptime_value));

		panel.findViewById(R.id.btn_default_exp).performClick();
		// The default exposure time arrives by notification.
		Host.idleUntil(() -> time.getProgress() == 200);
		assertEquals("41.0ms", text(panel, R.id.tv_exptime_value));
	}

	@Test
	public void colourPanelSetsValuesAndDefaults() {
		startCamera(null);
		View panel = openPanel(R.id.btn_colorset).getContentView();
		SeekBar hue = panel.findViewById(R.id.control_huebar);
		SeekBar saturation = panel.findViewById(R.id.control_saturationbar);
		// 0 in -180..180 over 1000 steps, truncated
		assertEquals(499, hue.getProgress());
		drag(hue, 750);
		// 750 of 1000 steps is 270 over the bottom of -180, so 90.
		assertEquals("90", text(panel, R.id.tv_hue_value));
		drag(saturation, 0);
		assertEquals("0", text(panel, R.id.tv_saturation_value));

		panel.findViewById(R.id.btn_default_color).performClick();
		// Both bars return to their default positions.
		Host.idleUntil(() -> hue.getProgress() == 499 && saturation.getProgress() == 501);
		assertEquals("0", text(panel, R.id.tv_hue_value));

		// gamma 180 of 20..180 shows as 1.8, and again when the panel reopens
		drag(panel.findViewById(R.id.control_gammabar), 1000);
		assertEquals("1.8", text(panel, R.id.tv_gamma_value));
		tapOutside(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals("1.8", text(openPanel(R.id.btn_colorset).getContentView(), R.id.tv_gamma_value));
	}

	@Test
	public void lightPanelChoosesFrequency() {
		startCamera(null);
		PopupWindow pw = openPanel(R.id.btn_light);
		RadioButton ac50 = pw.getContentView().findViewById(R.id.radio_AC50);
		RadioButton dc = pw.getContentView().findViewById(R.id.radio_DC);
		assertTrue(ac50.isChecked());
		dc.performClick();
		assertFalse(ac50.isChecked());
		// Lets the camera take the choice before the panel is closed.
		idle(100);
		tapOutside(pw);

		// the camera took it: the panel opens again with DC
		pw = openPanel(R.id.btn_light);
		// The reopened panel shows the camera's frequency, not the default.
		assertTrue(((RadioButton) pw.getContentView().findViewById(R.id.radio_DC)).isChecked());
		assertFalse(((RadioButton) pw.getContentView().findViewById(R.id.radio_AC50)).isChecked());
	}

	@Test
	public void samplingPanelChoosesSkip() {
		startCamera(null);
		PopupWindow pw = openPanel(R.id.btn_speed);
		RadioButton bin = pw.getContentView().findViewById(R.id.radio_Bin);
		assertTrue(bin.isChecked());
		pw.getContentView().findViewById(R.id.radio_Skip).performClick();
		assertFalse(bin.isChecked());
		idle(100);
		tapOutside(pw);

		pw = openPanel(R.id.btn_speed);
		// Reopening shows the sampling the camera took.
		assertTrue(((RadioButton) pw.getContentView().findViewById(R.id.radio_Skip)).isChecked());
	}

	@Test
	public void viewButtonOpensFileBrowserAndReturnRefreshesThumbnail() throws Exception {
		start(null, null);
		ImageButton view = find(R.id.btn_view);
		PopupWindow pw = openPanel(R.id.btn_wb);
		view.performClick();
		// While a panel is open, the view button starts nothing.
		assertNull(shadowOf(m_activity).getNextStartedActivityForResult());
		tapOutside(pw);

		view.performClick();
		IntentForResult opened = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(FileView.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals(imageDir().getPath(), opened.intent.getStringExtra("ROOT_DIR"));
		assertEquals("png", opened.intent.getStringExtra("IMG_FMT"));

		// the last picture of the folder, none while it has no picture
		Files.write(new File(imageDir(), "notes.txt").toPath(), new byte[] { 1 });
		shadowOf(m_activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
		// The folder has no picture, so the thumbnail has no bitmap.
		assertNull(((BitmapDrawable) view.getDrawable()).getBitmap());
		Files.copy(new File(FRAME).toPath(), new File(imageDir(), "img_1.png").toPath());
		shadowOf(m_activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
		// With a png in the folder, the result refreshes the thumbnail.
		assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	@Test
	public void settingsAreSavedOnPauseAndReadOnCreate() {
		start(null, null);
		String dir = new File(Environment.getExternalStorageDirectory(), "shots").getPath();
		m_activity.setImgFmt("jpg");
		m_activity.setRootDir(dir);
		// Pausing saves the settings; the next launch reads them.
		m_controller.pause().stop().destroy();
		m_controller = null;

		start(null, null);
		find(R.id.btn_view).performClick();
		IntentForResult opened = shadowOf(m_activity).getNextStartedActivityForResult();
		assertEquals(dir, opened.intent.getStringExtra("ROOT_DIR"));
		assertEquals("jpg", opened.intent.getStringExtra("IMG_FMT"));
	}

	@Test
	public void recordTimerText() throws Exception {
		start(null, null);
		// The private formatter is reached by reflection.
		Method format = ToupView.class.getDeclaredMethod("getFormatTime", long.class);
		format.setAccessible(true);
		// 3725000 ms is 1 h 2 min 5 s.
		assertEquals("01:02:05", format.invoke(m_activity, 3725000L));
		// hours past 99 keep their last two digits
		assertEquals("01:00:00", format.invoke(m_activity, 101L * 3600000L));
	}
}
