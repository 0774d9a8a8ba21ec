/*
 * Drives FileView through Robolectric as the app reaches it: ToupView is launched, its view button
 * clicked, and the intent recorded for that click is reused to build FileView over the ROOT_DIR
 * folder. Each test makes files under that root, then acts through the grid, title bar, toolbar
 * and dialogs, and checks the disk, mData, dialog messages and toasts. Edit mode also needs
 * FileService created by hand, because the toolbar acts on the checked count that the service
 * broadcasts every 500 ms.
 */
package com.melmelor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melmelor.toupview.R;
import com.melmelor.toupview.ToupView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileViewTest {
	private ActivityController<ToupView> m_main;
	/**
	 * Reused by open(), so each FileView gets the same extras ToupView sends.
	 */
	private Intent m_opened;
	private File m_root;
	/**
	 * Null until a test calls open().
	 */
	private FileView m_view;

	/** ToupView, as launched, and the intent its view button sends to open FileView. */
	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the main screen is fully shown before its
		// button is clicked.
		m_main = Robolectric.buildActivity(ToupView.class).setup();
		m_main.get().findViewById(R.id.btn_view).performClick();
		// The view button starts FileView for a result; without such a start this returns null and
		// setUp fails here.
		m_opened = shadowOf(m_main.get()).getNextStartedActivityForResult().intent;
		m_root = new File(m_opened.getStringExtra("ROOT_DIR"));
	}

	@After
	public void tearDown() {
		m_main.pause().stop().destroy();
	}

	private void open() {
		// Build only after the files are made, as the tests read mData and the title straight
		// after.
		m_view = Robolectric.buildActivity(FileView.class, m_opened).setup().get();
	}

	private File file(String path, String content) throws Exception {
		File f = new File(m_root, path);
		// mkdirs lets paths such as old/inner/x.txt be made in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private GridView grid() {
		return m_view.findViewById(R.id.file_grid);
	}

	private View cell(String name) {
		// Treats an index in mData as the grid position that shows it.
		for (int i = 0; i < m_view.mData.size(); i++) {
			if (m_view.mData.get(i).items.equals(name)) {
				// A null convertView makes the adapter inflate a new cell, so the cell reflects
				// the entry as it is now, and a click on its check box sets that entry's cCheck.
				return grid().getAdapter().getView(i, null, grid());
			}
		}
		// A name not in the listing fails with that name as the message.
		throw new AssertionError(name);
	}

	private String title() {
		return ((TextView) m_view.findViewById(R.id.Title_title)).getText().toString();
	}

	private static void idle() {
		// Runs only what is due now; the service's delayed reports need idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Edit, with the service started as the host starts it. */
	private void edit() {
		m_view.findViewById(R.id.Title_Edit).performClick();
		// create() alone runs onCreate, which starts the service's reporting loop on the main
		// looper.
		Robolectric.buildService(FileService.class).create();
	}

	/** Checks entries by their cells' check boxes and lets the service report them. */
	private void check(String... names) {
		for (String name : names) {
			((CheckBox) cell(name).findViewById(R.id.grid_check)).performClick();
		}
		// 600 ms passes more than one 500 ms period, so the service reports the checked count at
		// least once after the clicks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	private void toolbar(int position) {
		((GridView) m_view.findViewById(R.id.file_toolbar)).performItemClick(null, position, position);
		idle();
	}

	private static AlertDialog latest() {
		// May be a dialog from an earlier step; tests compare it with assertSame to tell whether a
		// new one opened.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types into the latest dialog's field and presses OK. */
	private static void answer(int field, String text) {
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Presses OK on the latest dialog, after checking its question. */
	private static void confirm(String question) {
		// The message must match exactly, counts and quotes included.
		assertEquals(question, shadowOf(latest()).getMessage().toString());
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void browseListsFoldersFirstEntersOpensAndGoesUp() throws Exception {
		file("a.png", "x");
		new File(m_root, "photos").mkdir();
		open();
		assertEquals(m_root.getPath(), title());
		// Folders come first: photos is at 0 though a.png sorts before it by name.
		assertEquals("photos", m_view.mData.get(0).items);
		View a = cell("a.png");
		assertEquals("a.png", ((TextView) a.findViewById(R.id.grid_title)).getText().toString());
		// One byte of content shows as 1B.
		assertEquals("1B", ((TextView) a.findViewById(R.id.grid_text)).getText().toString());
		// Check boxes are hidden outside edit mode.
		assertEquals(View.GONE, a.findViewById(R.id.grid_check).getVisibility());

		// Position 1 is a.png, which is opened by a view intent with an image type.
		grid().performItemClick(null, 1, 1);
		Intent viewing = shadowOf(m_view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewing.getAction());
		assertEquals("image/*", viewing.getType());
		assertEquals(new File(m_root, "a.png").getPath(), viewing.getData().getPath());

		grid().performItemClick(null, 0, 0);
		assertEquals(new File(m_root, "photos").getPath(), title());
		m_view.findViewById(R.id.Title_back).performClick();
		assertEquals(m_root.getPath(), title());
		// Enters photos again so the hardware back can be shown returning to the root.
		grid().performItemClick(null, 0, 0);
		assertTrue(m_view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(m_root.getPath(), title());
		// Back at a subfolder goes up and keeps the screen; only back at the root, next, closes
		// it.
		assertFalse(m_view.isFinishing());
		m_view.findViewById(R.id.Title_back).performClick();
		assertTrue(m_view.isFinishing());
	}

	@Test
	public void sizeTextInTheLargestUnit() throws Exception {
		file("small.bin", "");
		// setLength gives each file an exact size without writing content.
		try (RandomAccessFile f = new RandomAccessFile(new File(m_root, "small.bin"), "rw")) {
			f.setLength(512);
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(m_root, "kilo.bin"), "rw")) {
			f.setLength(1536);
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(m_root, "mega.bin"), "rw")) {
			f.setLength(3 * 1048576);
		}
		try (RandomAccessFile f = new RandomAccessFile(new File(m_root, "giga.bin"), "rw")) {
			// 2L keeps the product in long: 2 * 1073741824 is 2^31, past int's range.
			f.setLength(2L * 1073741824);
		}
		open();
		for (ListItemInf item : m_view.mData) {
			// Expected: 512 stays in bytes; 1536 / 1024 = 1.50KB; 3 * 1048576 is 3.00MB; 2 *
			// 1073741824 is 2.00GB, with two decimals above bytes.
			String expected = item.items.equals("small.bin") ? "512B" : item.items.equals("kilo.bin") ? "1.50KB"
					: item.items.equals("mega.bin") ? "3.00MB" : "2.00GB";
			assertEquals(expected, item.sizes);
		}
	}

	@Test
	public void typeByExtensionForIconsAndViewing() throws Exception {
		String[][] cases = { { "song.MP3", "audio/*" }, { "clip.mp4", "video/*" }, { "notes.txt", "text/*" },
				{ "app.apk", "*/*" }, { "README", "*/*" } };
		for (String[] c : cases) {
			file(c[0], "x");
		}
		new File(m_root, "dir").mkdir();
		open();
		for (int i = 0; i < m_view.mData.size(); i++) {
			String name = m_view.mData.get(i).items;
			// The drawable's resource id tells which icon the adapter chose.
			int icon = shadowOf(((ImageView) cell(name).findViewById(R.id.grid_icon)).getDrawable()).getCreatedFromResId();
			int expected = name.equals("dir") ? R.drawable.type_folder : name.equals("song.MP3") ? R.drawable.type_audio
					: name.equals("clip.mp4") ? R.drawable.type_video : name.equals("app.apk") ? R.drawable.type_apk
					: R.drawable.type_file;
			assertEquals(name, expected, icon);
			for (String[] c : cases) {
				if (c[0].equals(name)) {
					// Opens each named entry by its position and checks the type of the view
					// intent.
					grid().performItemClick(null, i, i);
					assertEquals(name, c[1], shadowOf(m_view).getNextStartedActivity().getType());
				}
			}
		}
	}

	@Test
	public void editModeStartsServiceWhoseBroadcastsEnableTheToolbar() throws Exception {
		file("a.txt", "A");
		open();
		edit();
		assertEquals(FileService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, m_view.findViewById(R.id.file_toolbar).getVisibility());
		assertEquals(View.VISIBLE, m_view.findViewById(R.id.Title_Finish).getVisibility());
		assertEquals(View.VISIBLE, cell("a.txt").findViewById(R.id.grid_check).getVisibility());

		// nothing checked: delete does nothing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		AlertDialog before = latest();
		toolbar(1);
		// With nothing checked, delete opens no dialog.
		assertSame(before, latest());
		check("a.txt");
		toolbar(1);
		assertNotSame(before, latest());
		assertTrue(latest().isShowing());

		// Leaving edit mode hides the toolbar and check boxes and stops the service.
		m_view.findViewById(R.id.Title_Finish).performClick();
		assertEquals(View.INVISIBLE, m_view.findViewById(R.id.file_toolbar).getVisibility());
		assertEquals(View.GONE, cell("a.txt").findViewById(R.id.grid_check).getVisibility());
		assertEquals(FileService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void newFolderOrFileRefusesExistingNamesAndBackslashes() throws Exception {
		open();
		edit();
		toolbar(0);
		// The radio picks a folder; without it, as below, a file is made.
		latest().findViewById(R.id.newdir_radio).performClick();
		answer(R.id.new_edit, "album");
		confirm("Create folder 'album'?");
		assertTrue(new File(m_root, "album").isDirectory());
		assertEquals("Created", toast());

		toolbar(0);
		answer(R.id.new_edit, "note.txt");
		confirm("Create file 'note.txt'?");
		// A new file is empty.
		assertEquals(0, new File(m_root, "note.txt").length());
		assertTrue(new File(m_root, "note.txt").isFile());

		toolbar(0);
		AlertDialog named = latest();
		answer(R.id.new_edit, "album");
		assertEquals("The entry 'album' already exists", toast());
		// An existing name is refused with a toast before any confirmation, so no new dialog
		// opens.
		assertSame(named, latest());

		toolbar(0);
		answer(R.id.new_edit, "a\\b");
		// A backslash still gets the question; the refusal comes after OK.
		confirm("Create file 'a\\b'?");
		assertTrue(toast().contains("no backslash"));
		assertFalse(new File(m_root, "a\\b").exists());
	}

	@Test
	public void deleteOneOrSeveralWithFolderContent() throws Exception {
		file("a.txt", "A");
		file("b.txt", "B");
		file("old/inner/x.txt", "X");
		open();
		edit();
		check("a.txt");
		toolbar(1);
		// One checked entry is named in the question; several are counted.
		confirm("Delete file 'a.txt'?");
		assertFalse(new File(m_root, "a.txt").exists());

		check("b.txt", "old");
		toolbar(1);
		confirm("Delete 1 file(s) and 1 folder(s)?");
		// The folder goes with its nested content, leaving the root empty.
		assertEquals(0, m_root.list().length);
		assertEquals("Selected 1 file(s) and 1 folder(s) deleted", toast());
	}

	@Test
	public void countMessages() throws Exception {
		file("a.txt", "A");
		file("b.txt", "B");
		new File(m_root, "d1").mkdir();
		new File(m_root, "d2").mkdir();
		open();
		edit();
		check("a.txt", "b.txt");
		toolbar(1);
		// This dialog is left unanswered, so nothing is deleted.
		assertEquals("Delete 2 file(s)?", shadowOf(latest()).getMessage().toString());
		// performClick toggles, so a.txt and b.txt become unchecked and only the two folders stay
		// checked.
		check("a.txt", "b.txt", "d1", "d2");
		toolbar(1);
		assertEquals("Delete 2 folder(s)?", shadowOf(latest()).getMessage().toString());
	}

	@Test
	public void copyOneOrSeveralReportsExistingTargets() throws Exception {
		file("a.txt", "A");
		file("b.txt", "B");
		file("c.txt", "C");
		file("dest/b.txt", "old");
		File dest = new File(m_root, "dest");
		open();
		edit();
		check("a.txt");
		toolbar(2);
		// The target field starts with the folder now shown.
		assertEquals(m_root.getPath(), ((EditText) latest().findViewById(R.id.copy_edit)).getText().toString());
		answer(R.id.copy_edit, dest.getPath());
		confirm("Copy file 'a.txt' to '" + dest.getPath() + "'?");
		assertEquals("A", read(new File(dest, "a.txt")));
		assertEquals("A", read(new File(m_root, "a.txt")));

		// a single copy leaves the listing as it was: a.txt is unchecked by hand
		check("a.txt", "b.txt", "c.txt");
		toolbar(2);
		// A trailing slash is accepted; the question shows the path without it.
		answer(R.id.copy_edit, dest.getPath() + "/");
		confirm("Copy 2 file(s) to '" + dest.getPath() + "'?");
		assertEquals("C", read(new File(dest, "c.txt")));
		assertEquals("old", read(new File(dest, "b.txt")));
		// Copied names come before those that already exist, and a target is never overwritten.
		assertEquals("file c.txt; copied. file b.txt; already exist. ", toast());

		// nothing copied: the message holds the parts that are there
		check("dest", "a.txt");
		toolbar(2);
		answer(R.id.copy_edit, m_root.getPath());
		// One of each is counted, so b.txt and c.txt are no longer checked after the copy above.
		confirm("Copy 1 file(s) and 1 folder(s) to '" + m_root.getPath() + "'?");
		assertEquals("file dest;a.txt; already exist. ", toast());
		// a link to nowhere can't be written through: a failure
		File links = new File(m_root, "links");
		file("links/a.txt", "old");
		// Both links point into a folder that is never made.
		Files.createSymbolicLink(new File(links, "b.txt").toPath(), new File(m_root, "gone/b").toPath());
		Files.createSymbolicLink(new File(links, "c.txt").toPath(), new File(m_root, "gone/c").toPath());
		// no copy refreshed the listing, so dest and a.txt are still checked: swap dest for b.txt
		check("dest", "b.txt");
		toolbar(2);
		answer(R.id.copy_edit, links.getPath());
		confirm("Copy 2 file(s) to '" + links.getPath() + "'?");
		// The failure part comes before the exists part.
		assertEquals("file b.txt; could not be copied. a.txt; already exist. ", toast());
		// Unchecks a.txt and checks c.txt, leaving b.txt and c.txt.
		check("a.txt", "c.txt");
		toolbar(2);
		answer(R.id.copy_edit, links.getPath());
		confirm("Copy 2 file(s) to '" + links.getPath() + "'?");
		// The two failures may come in either order, so the text is put in one order before
		// comparing.
		assertEquals("file b.txt;c.txt; could not be copied. ", toast().replace("c.txt;b.txt;", "b.txt;c.txt;"));
	}

	@Test
	public void copySeveralNamesThemWithoutNull() throws Exception {
		file("a.txt", "A");
		file("pics/p.png", "P");
		open();
		edit();
		check("a.txt", "pics");
		toolbar(2);
		answer(R.id.copy_edit, new File(m_root, "backup").getPath());
		confirm("Copy 1 file(s) and 1 folder(s) to '" + new File(m_root, "backup").getPath() + "'?");
		// The folder is named first and no part reads null.
		assertEquals("file pics;a.txt; copied. ", toast());
		// A folder is copied with its content, and a missing target folder is made.
		assertEquals("P", read(new File(m_root, "backup/pics/p.png")));
	}

	@Test
	public void cutSeveralMovesThemAndSkipsExistingTargets() throws Exception {
		file("a.txt", "A");
		file("b.txt", "B");
		file("pics/p.png", "P");
		file("dest/b.txt", "old");
		file("keep/k.txt", "K");
		// A link into a folder that is never made, so keep has an entry that cannot be copied.
		Files.createSymbolicLink(new File(m_root, "keep/link").toPath(), new File(m_root, "gone").toPath());
		open();
		edit();
		check("a.txt", "b.txt", "pics");
		toolbar(3);
		answer(R.id.move_edit, new File(m_root, "dest").getPath());
		confirm("Move 2 file(s) and 1 folder(s) to '" + new File(m_root, "dest").getPath() + "'?");
		// showedToast looks at every toast shown, as a move of several can show more than one.
		assertTrue(ShadowToast.showedToast("Moved"));
		assertTrue(ShadowToast.showedToast("The entry 'b.txt' already exists"));
		// b.txt is skipped and stays in place; the others move.
		assertEquals("B", read(new File(m_root, "b.txt")));
		assertEquals("old", read(new File(m_root, "dest/b.txt")));
		assertFalse(new File(m_root, "a.txt").exists());
		assertFalse(new File(m_root, "pics").exists());
		assertEquals("A", read(new File(m_root, "dest/a.txt")));
		assertEquals("P", read(new File(m_root, "dest/pics/p.png")));

		// a folder with an entry that can't be copied is not moved, and keeps its content
		check("keep");
		toolbar(3);
		answer(R.id.move_edit, new File(m_root, "dest").getPath());
		confirm("Move folder 'keep' to '" + new File(m_root, "dest").getPath() + "'?");
		assertEquals("The operation failed", toast());
		assertEquals("K", read(new File(m_root, "keep/k.txt")));
	}

	@Test
	public void renameOneOrSeveralKeepingTheExtension() throws Exception {
		file("a.txt", "A");
		file("b.png", "B");
		file("c.png", "C");
		new File(m_root, "d1").mkdir();
		new File(m_root, "d2").mkdir();
		open();
		edit();
		check("a.txt");
		toolbar(4);
		// The field starts with the single entry's name.
		assertEquals("a.txt", ((EditText) latest().findViewById(R.id.rename_edit)).getText().toString());
		answer(R.id.rename_edit, "z.txt");
		confirm("Rename file 'a.txt' to 'z.txt'?");
		assertEquals("A", read(new File(m_root, "z.txt")));

		check("b.png", "c.png");
		toolbar(4);
		answer(R.id.rename_edit, "pic.png");
		confirm("Rename '2 file(s)' to 'pic.png'?");
		// in the listing's order
		assertEquals("BC", (read(new File(m_root, "pic.png")) + read(new File(m_root, "pic_1.png"))).replace("CB", "BC"));
		assertFalse(new File(m_root, "b.png").exists());

		// a name without a dot is all base
		check("d1", "d2");
		toolbar(4);
		answer(R.id.rename_edit, "box");
		confirm("Rename '2 folder(s)' to 'box'?");
		// Folders get the same numbering.
		assertTrue(new File(m_root, "box").isDirectory() && new File(m_root, "box_1").isDirectory());
	}

	@SuppressWarnings("unchecked")
	private String toolbarName(int position) {
		GridView toolbar = m_view.findViewById(R.id.file_toolbar);
		// Toolbar items are maps whose itemText is the label shown.
		return (String) ((Map<String, Object>) toolbar.getAdapter().getItem(position)).get("itemText");
	}

	@Test
	public void selectAllAndCancelAll() throws Exception {
		file("a.txt", "A");
		file("b.txt", "B");
		open();
		edit();
		toolbar(5);
		for (ListItemInf item : m_view.mData) {
			assertTrue(item.cCheck);
		}
		// The label switches with the state of the listing.
		assertEquals("Cancel all", toolbarName(5));
		toolbar(5);
		for (ListItemInf item : m_view.mData) {
			assertFalse(item.cCheck);
		}
		assertEquals("Select all", toolbarName(5));
	}

	@Test
	public void settingsChooseFormatAndFolderForTheMainScreen() throws Exception {
		File shots = new File(m_root, "shots");
		shots.mkdirs();
		// A file at storage's root, so the count of one below shows that files are left out.
		Files.write(new File(Environment.getExternalStorageDirectory(), "loose.txt").toPath(), new byte[] { 1 });
		open();
		// Item 2 of the options menu opens the settings dialog.
		shadowOf(m_view).clickMenuItem(2);
		AlertDialog settings = latest();
		assertTrue(settings.isShowing());
		settings.findViewById(R.id.radio_jpg).performClick();
		// The format radios exclude each other.
		assertFalse(((RadioButton) settings.findViewById(R.id.radio_png)).isChecked());
		TextView path = settings.findViewById(R.id.tv_imgpath);
		assertEquals(m_root.getPath(), path.getText().toString());
		// Tapping the path opens SelectView.
		path.performClick();
		Intent select = shadowOf(m_view).getNextStartedActivity();
		assertEquals(SelectView.class.getName(), select.getComponent().getClassName());

		// SelectView lists folders only, from external storage's root
		SelectView chooser = Robolectric.buildActivity(SelectView.class, select).setup().get();
		GridView folders = chooser.findViewById(R.id.file_grid);
		assertEquals(1, folders.getAdapter().getCount());
		// Enters the image folder, then shots, goes back one, and enters shots again before
		// Finish.
		folders.performItemClick(null, 0, 0);
		folders.performItemClick(null, 0, 0);
		chooser.findViewById(R.id.Title_back).performClick();
		folders.performItemClick(null, 0, 0);
		chooser.findViewById(R.id.Title_Finish).performClick();
		assertTrue(chooser.isFinishing());
		// Finish updates the path shown in the still open settings dialog.
		assertEquals(shots.getPath(), path.getText().toString());

		m_main.get().findViewById(R.id.btn_view).performClick();
		Intent next = shadowOf(m_main.get()).getNextStartedActivityForResult().intent;
		// The chosen folder and format reach ToupView, which sends them on its next launch.
		assertEquals(shots.getPath(), next.getStringExtra("ROOT_DIR"));
		assertEquals("jpg", next.getStringExtra("IMG_FMT"));

		SelectView other = Robolectric.buildActivity(SelectView.class, select).setup().get();
		// At its start folder, back closes SelectView.
		other.findViewById(R.id.Title_back).performClick();
		assertTrue(other.isFinishing());
	}
}
