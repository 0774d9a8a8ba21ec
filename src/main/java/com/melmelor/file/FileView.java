/*
 * Browses a directory tree below a root folder passed in by intent, showing folders and then files
 * in a four-column grid. In edit mode it lets the user create, delete, copy, move and rename the
 * checked entries, each through a chain of name and confirm dialogs. getFileDir is the hub: each
 * navigation, and most successful changes, rebuild mData and the grid adapter from disk, and
 * changes then jump back to the root. Entering edit mode starts FileService. Toolbar actions other
 * than create and select-all run only after a CheckStatus broadcast has set clickable. The
 * options-menu settings dialog picks png or jpg and an image folder, and forwards both to
 * ToupView.m_mainActivity.
 */
package com.melmelor.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelor.toupview.R;
import com.melmelor.toupview.ToupView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FileView extends Activity {
	/**
	 * Set to the new instance at the end of onCreate and never cleared in this class. Because it
	 * is public and static, other classes can reach the most recently created FileView through it,
	 * for example to call setRootDir.
	 */
	public static FileView fl;

	/**
	 * Folder currently listed. getFileDir assigns it, so it is non-null once onCreate has run. The
	 * back handlers compare it with m_rootDir, and new names from the create and batch-rename
	 * dialogs are resolved against it.
	 */
	private String m_strPath;
	/**
	 * Both path defaults are overwritten in onCreate by the ROOT_DIR intent extra. Browsing
	 * therefore starts at the folder the caller passes, and back navigation stops there.
	 */
	private String m_startPath = Environment.getExternalStorageDirectory()
			+ "/MelmeLor";
	private String m_rootDir = Environment.getExternalStorageDirectory()
			+ "/MelmeLor";

	/**
	 * Toolbar labels loaded from resources. array1 pairs with menu_toolbar_image_array1 for the
	 * normal toolbar, and array2 with image_array2 while everything is checked. getMenuAdapter
	 * indexes the image array by the label index, so each image array needs at least as many
	 * entries as its label array.
	 */
	private String[] menu_toolbar_name_array1, menu_toolbar_name_array2;
	private GridView m_gv_toolbar;
	private GridView m_picView;
	private TextView m_tv_path;
	private TextView tv_Title;

	/**
	 * Grid model, rebuilt from disk by every getFileDir call, which also clears every check mark.
	 * Its positions match the grid positions, which the item click listener and
	 * controlSelectedItems both rely on.
	 */
	public ArrayList<ListItemInf> mData;
	/**
	 * Holds png or jpg. It is seeded from the IMG_FMT extra and updated by the settings radio
	 * buttons; configMenu checks the jpg button for any value other than png.
	 */
	private String m_strFmt;
	/**
	 * Shared by every create, rename, copy and move dialog. Opening one reassigns it, and each OK
	 * handler reads it when clicked, so a handler sees the text box of whichever dialog assigned
	 * it last.
	 */
	private EditText m_et_edit;
	private RadioButton m_radio_png, m_radio_jpg;

	private ImageView iv_Title_Return, iv_Title_Edit, iv_Title_Finish;

	/**
	 * Settings dialog content and the dialog itself, built once by findViews and configMenu and
	 * shown from the options menu.
	 */
	private View m_setView;
	private AlertDialog m_setDialog;

	private View v_View;

	/**
	 * Gate for toolbar positions 1 to 4. It stays false until mServiceReceiver gets a CheckStatus
	 * broadcast whose MARK extra is non-zero.
	 */
	private boolean clickable = false;
	/**
	 * State of the select-all toggle at toolbar position 5. It also decides which label and icon
	 * set the toolbar shows.
	 */
	private boolean checkall = false;
	/**
	 * True in edit mode. While it is true, tapping a grid item neither opens a folder nor launches
	 * a file.
	 */
	private boolean mode = false;
	/**
	 * Public flag, set to true when edit mode starts and to false when it ends. The code in this
	 * class only writes it.
	 */
	public boolean checkVisiable = false;

	private mServiceReceiver mReceiver;

	/**
	 * Icons for toolbar positions 0 to 5, matching the switches in listener_toolbarGrid2 and
	 * controlSelectedItems: 0 create, 1 delete, 2 copy, 3 move, 4 rename, 5 select all.
	 */
	private final int[] menu_toolbar_image_array1 = { R.drawable.menu_create,
			R.drawable.menu_delete, R.drawable.menu_copy, R.drawable.menu_cut,
			R.drawable.menu_rename, R.drawable.menu_select_all, };

	/**
	 * Same icons as image_array1 except the last one. This set is shown while everything is
	 * checked, when position 5 clears the selection instead.
	 */
	private final int[] menu_toolbar_image_array2 = { R.drawable.menu_create,
			R.drawable.menu_delete, R.drawable.menu_copy, R.drawable.menu_cut,
			R.drawable.menu_rename, R.drawable.menu_cancel_all, };

	/**
	 * The two format radio buttons are kept exclusive by hand. Each listener reads its own button,
	 * sets m_strFmt to png or jpg, sets the other button to match, and then passes the format to
	 * ToupView.m_mainActivity.setImgFmt.
	 */
	private View.OnClickListener listener_rdpng = new View.OnClickListener() {
		public void onClick(View v) {
			if (m_radio_png.isChecked()) {
				m_strFmt = "png";
				m_radio_jpg.setChecked(false);
			} else{
				m_strFmt = "jpg";
				m_radio_jpg.setChecked(true);
			}
			ToupView.m_mainActivity.setImgFmt(m_strFmt);
		}
	};

	private View.OnClickListener listener_rdjpg = new View.OnClickListener() {
		public void onClick(View v) {
			if (m_radio_jpg.isChecked()) {
				m_strFmt = "jpg";
				m_radio_png.setChecked(false);
			} else{
				m_strFmt = "png";
				m_radio_png.setChecked(true);
			}
			ToupView.m_mainActivity.setImgFmt(m_strFmt);
		}
	};

	/**
	 * Tapping the image-path text in the settings dialog opens SelectView. After configMenu, the
	 * text changes only through setRootDir.
	 */
	private View.OnClickListener listener_tvpath = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(FileView.this, SelectView.class);
			startActivity(intent);
		}
	};

	/**
	 * Outside edit mode a tap lists the tapped folder, or hands a file to openFile. The position
	 * indexes mData, the list the current adapter was built from.
	 */
	private AdapterView.OnItemClickListener listener_picview = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long i) {
			if (mode == false) {
				File file = new File(mData.get(position).paths);

				if (file.isDirectory()) {
					getFileDir(file.getPath());
				} else {
					openFile(file);
				}
			}
		}
	};

	/**
	 * Toolbar clicks: position 0 always opens the create dialog, position 5 toggles select-all,
	 * and the other positions go to controlSelectedItems only while clickable is true.
	 */
	private AdapterView.OnItemClickListener listener_toolbarGrid2 = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				newDirOrFile();
				break;
			// Select-all toggle. It flips every check mark in mData and swaps the toolbar adapter
			// between the two label and icon sets, so the last button switches between selecting
			// and clearing.
			case 5:
				if (checkall == false) {
					checkall = true;
					checkAll();
					m_gv_toolbar.setAdapter(getMenuAdapter(
							menu_toolbar_name_array2,
							menu_toolbar_image_array2));
				} else {
					checkall = false;
					cancelAll();
					m_gv_toolbar.setAdapter(getMenuAdapter(
							menu_toolbar_name_array1,
							menu_toolbar_image_array1));
				}
				break;
			// Positions 1 to 4 act on the checked entries only after the service broadcast has
			// enabled them; until then taps on them do nothing.
			default:
				if (clickable == true) {
					controlSelectedItems(position);
				}
				break;
			}
		}
	};

	/**
	 * Title back button. At the root it closes the activity; anywhere else it lists the parent
	 * folder. onKeyDown applies the same rule to the hardware back key.
	 */
	private View.OnClickListener listener_return = new View.OnClickListener() {
		public void onClick(View v) {
			File file = new File(m_strPath);
			if (m_rootDir.equals(m_strPath)) {
				finish();
			} else {
				getFileDir(file.getParent());
			}
		}
	};

	/**
	 * Enters edit mode. It shrinks the grid, swaps the title buttons so only Finish is usable,
	 * sets mode, relists the current folder, shows the toolbar and starts FileService. The service
	 * intent carries FLAG_ACTIVITY_NEW_TASK.
	 */
	private View.OnClickListener listener_edit = new View.OnClickListener() {
		public void onClick(View v) {
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) m_picView
					.getLayoutParams();
			// The toolbar is INVISIBLE rather than GONE, so it still has its laid-out height here,
			// and that height can be subtracted before the toolbar is shown.
			param.height = m_picView.getHeight() - m_gv_toolbar.getHeight();
			m_picView.setLayoutParams(param);

			iv_Title_Return.setVisibility(View.INVISIBLE);
			iv_Title_Edit.setVisibility(View.INVISIBLE);
			iv_Title_Edit.setClickable(false);
			iv_Title_Finish.setVisibility(View.VISIBLE);
			iv_Title_Finish.setClickable(true);
			checkVisiable = true;

			mode = true;
			if (m_strPath == null) {
				getFileDir(m_startPath);
			} else {
				getFileDir(m_strPath);
			}

			m_gv_toolbar.setVisibility(View.VISIBLE);

			Intent i = new Intent(FileView.this, FileService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(i);
		}
	};

	/**
	 * Leaves edit mode, undoing listener_edit step by step: grid height, title buttons, mode and
	 * checkVisiable, relisting, hiding the toolbar and stopping FileService.
	 */
	private View.OnClickListener listener_finish = new View.OnClickListener() {
		public void onClick(View v) {
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.file);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) m_picView
					.getLayoutParams();
			// The grid takes the full height of the R.id.file layout, rather than adding the
			// toolbar height back.
			param.height = layout.getHeight();
			m_picView.setLayoutParams(param);

			iv_Title_Return.setVisibility(View.VISIBLE);
			iv_Title_Finish.setVisibility(View.INVISIBLE);
			iv_Title_Finish.setClickable(false);
			iv_Title_Edit.setVisibility(View.VISIBLE);
			iv_Title_Edit.setClickable(true);
			checkVisiable = false;

			mode = false;
			if (m_strPath == null) {
				getFileDir(m_startPath);
			} else {
				getFileDir(m_strPath);
			}

			m_gv_toolbar.setVisibility(View.INVISIBLE);

			// Stops FileService through a plain intent naming the same component it was started
			// with.
			Intent i = new Intent(FileView.this, FileService.class);
			stopService(i);
		}
	};

	/**
	 * Adds a single Settings item with id 2, the id that onOptionsItemSelected checks for.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, 2, 0, getResources().getString(R.string.str_setting))
				.setIcon(R.drawable.menu_settings);

		return true;
	}

	/**
	 * Item 2 shows the settings dialog and then writes a 320 by 340 size into its window
	 * attributes, after show() has been called. Every item returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if (item.getItemId() == 2) {
			m_setDialog.show();
			WindowManager.LayoutParams lp = m_setDialog.getWindow()
					.getAttributes();
			lp.width = 320;
			lp.height = 340;

			m_setDialog.getWindow().setAttributes(lp);
		}

		return true;
	}

	/**
	 * Order matters here. The custom title feature must be requested before setContentView, and
	 * setFeatureInt then loads file_title into it. findViews must run before setListeners and
	 * configMenu, which use the views it finds. getFileDir needs m_picView and tv_Title to be set.
	 */
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.file_title);

		Intent intent = getIntent();

		// ROOT_DIR becomes both the starting folder and the root where back navigation stops.
		// IMG_FMT seeds the settings radio buttons through configMenu.
		m_startPath = intent.getStringExtra("ROOT_DIR");
		m_strFmt = intent.getStringExtra("IMG_FMT");
		// m_rootDir refers to the same string as m_startPath. The back handlers compare it with
		// m_strPath using equals, so the match is on the path text.
		m_rootDir = m_startPath;

		findViews();
		setListeners();
		configMenu();
		getFileDir(m_startPath);
		// fl is assigned last, after the first listing has been built.
		fl = this;
	}

	/**
	 * A new receiver for the CheckStatus action is registered on each resume and removed in
	 * onPause, so clickable is updated only while the activity is in the foreground. Any
	 * registration exception is swallowed.
	 */
	protected void onResume() {
		try {
			IntentFilter mFilter = new IntentFilter("CheckStatus");
			mReceiver = new mServiceReceiver();
			this.registerReceiver(mReceiver, mFilter);
		} catch (Exception e) {

		}
		super.onResume();
	}

	protected void onPause() {
		this.unregisterReceiver(mReceiver);
		super.onPause();
	}

	/**
	 * Back key: at the root the key is left to the default handling; below the root it is consumed
	 * by returning true, and the parent folder is listed. Every other key goes to the default
	 * handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean DecideKeyBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			File file = new File(m_strPath);
			if (m_rootDir.equals(m_strPath)) {
				DecideKeyBack = super.onKeyDown(keyCode, event);
			} else {
				DecideKeyBack = true;
				getFileDir(file.getParent());
			}
		} else {
			DecideKeyBack = super.onKeyDown(keyCode, event);
		}

		return DecideKeyBack;
	}

	/**
	 * Sets up a six-column toolbar, one column per action, and the four-column file grid. It
	 * creates the settings dialog around m_setView, checks the radio button for m_strFmt and shows
	 * the start path. findViews must have run first.
	 */
	private void configMenu() {
		m_gv_toolbar.setBackgroundResource(R.drawable.background);
		m_gv_toolbar.setNumColumns(6);
		m_gv_toolbar.setGravity(Gravity.CENTER);
		m_gv_toolbar.setVerticalSpacing(10);
		m_gv_toolbar.setHorizontalSpacing(10);
		m_gv_toolbar.setAdapter(getMenuAdapter(menu_toolbar_name_array1,
				menu_toolbar_image_array1));

		m_picView.setNumColumns(4);
		m_picView.setGravity(Gravity.CENTER);
		m_picView.setVerticalSpacing(10);
		m_picView.setHorizontalSpacing(10);

		m_setDialog = new AlertDialog.Builder(FileView.this).create();
		m_setDialog.setView(m_setView);

		if ("png".equals(m_strFmt)) {
			m_radio_png.setChecked(true);
		} else {
			m_radio_jpg.setChecked(true);
		}
		m_tv_path.setText(m_startPath);
	}

	/**
	 * The title views come from the custom title layout installed in onCreate. The radio buttons
	 * and the path text are looked up inside the inflated settings view, not the activity layout.
	 */
	private void findViews() {
		iv_Title_Return = (ImageView) findViewById(R.id.Title_back);
		iv_Title_Edit = (ImageView) findViewById(R.id.Title_Edit);
		iv_Title_Finish = (ImageView) findViewById(R.id.Title_Finish);
		tv_Title = (TextView) findViewById(R.id.Title_title);

		m_gv_toolbar = (GridView) findViewById(R.id.file_toolbar);
		m_picView = (GridView) findViewById(R.id.file_grid);

		menu_toolbar_name_array1 = getResources().getStringArray(
				R.array.menu_array1);
		menu_toolbar_name_array2 = getResources().getStringArray(
				R.array.menu_array2);

		// Inflated without a parent because configMenu installs it as the content of the settings
		// dialog.
		m_setView = View.inflate(this, R.layout.alert_setting, null);
		m_radio_png = (RadioButton) m_setView.findViewById(R.id.radio_png);
		m_radio_jpg = (RadioButton) m_setView.findViewById(R.id.radio_jpg);
		m_tv_path = (TextView) m_setView.findViewById(R.id.tv_imgpath);
	}

	private void setListeners() {
		iv_Title_Return.setOnClickListener(listener_return);
		iv_Title_Edit.setOnClickListener(listener_edit);
		iv_Title_Finish.setOnClickListener(listener_finish);

		m_gv_toolbar.setOnItemClickListener(listener_toolbarGrid2);
		m_picView.setOnItemClickListener(listener_picview);
		m_radio_png.setOnClickListener(listener_rdpng);
		m_radio_jpg.setOnClickListener(listener_rdjpg);
		m_tv_path.setOnClickListener(listener_tvpath);
	}

	/**
	 * Central refresh. It records the folder as current, shows its path in the title and rebuilds
	 * mData from disk. Folders come first, then files, each group in the order listFiles returns
	 * them. Folders get an empty size string and files a formatted one from fileSizeMsg. Every
	 * entry starts unchecked, so any relisting drops the selection.
	 */
	private void getFileDir(String filePath) {
		m_strPath = filePath;
		tv_Title.setText(m_strPath);
		tv_Title.setTextSize(14);

		mData = new ArrayList<ListItemInf>();
		ListItemInf map;

		File f = new File(filePath);
		File[] files = f.listFiles();

		// listFiles returns null when the path is not a readable folder. In that case the grid is
		// shown empty instead of failing.
		if (files != null) {
			// 首先循环读取文件夹
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					map = new ListItemInf();
					map.items = files[i].getName();
					map.paths = files[i].getPath();
					map.sizes = "";
					map.cCheck = false;
					mData.add(map);
				}
			}

			// 循环读取文件
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					map = new ListItemInf();
					map.items = files[i].getName();
					map.paths = files[i].getPath();
					map.sizes = fileSizeMsg(files[i]);
					map.cCheck = false;
					mData.add(map);
				}
			}
		}

		// A new FileAdapter wraps each fresh list; adapters are not reused from one listing to the
		// next.
		m_picView.setAdapter(new FileAdapter(this, mData));
	}

	/**
	 * Two-step create: the first dialog takes a name and a folder-or-file choice, and a second
	 * dialog confirms. The name is appended to the current folder with '/', so a name such as a/b
	 * gives a nested path. mkdirs creates its missing parents, while createNewFile throws when the
	 * parent is missing.
	 */
	private void newDirOrFile() {
		AlertDialog nameDialog = new AlertDialog.Builder(FileView.this)
				.create();
		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_new, null);

		final RadioButton rb_dir = (RadioButton) v_View.findViewById(R.id.newdir_radio);
		final RadioGroup radioGroup = (RadioGroup) v_View.findViewById(R.id.new_radio);
		m_et_edit = (EditText) v_View.findViewById(R.id.new_edit);

		nameDialog.setView(v_View);
		nameDialog.setButton(getResources().getString(R.string.str_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The radio choice and the typed name are captured when OK is pressed,
						// before the confirm dialog opens, so the confirm handler works on these
						// final copies.
						final int checkedId = radioGroup.getCheckedRadioButtonId();

						final String newName = m_et_edit.getText().toString();
						final String newPath = m_strPath + "/" + newName;
						final File f_new = new File(newPath);

						// An existing path of either kind stops here with a toast, and no confirm
						// dialog is shown.
						if (f_new.exists()) {
							Toast.makeText(
									FileView.this,
									getResources().getString(
											R.string.str_file_selectedfile)
											+ "'" + newName + "'"
											+ getResources().getString(
													R.string.str_file_selectedfileredefined),
									Toast.LENGTH_LONG).show();
						} else {
							new AlertDialog.Builder(FileView.this)
									.setTitle(R.string.str_alert)
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setMessage(
											getResources().getString(
													R.string.str_file_create)
													+ (checkedId == rb_dir
															.getId() ? getResources()
															.getString(
																	R.string.str_file_folder)
															: getResources()
																	.getString(
																			R.string.str_file_file))
													+ "'" + newName + "'?")
									.setPositiveButton(R.string.str_ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {

													// The choice is compared with the folder radio's id.
													// Any other checked id, including -1 when nothing is
													// checked, creates a file.
													if (checkedId == rb_dir
															.getId()) {
														// checkPath rejects only paths that contain a
														// backslash; any other text passes.
														if (checkPath(newPath)) {
															if (f_new
																	.mkdirs()) {
																Toast.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_createsuccess),
																		Toast.LENGTH_SHORT)
																		.show();
																// After a successful create the grid jumps to the
																// root folder, not to the folder where the entry was
																// created.
																getFileDir(m_rootDir);
															} else {
																Toast.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																		.show();
															}
														} else {
															Toast
																	.makeText(
																			FileView.this,
																			getResources()
																					.getString(
																							R.string.str_file_wrongformat),
																			Toast.LENGTH_SHORT)
																	.show();
														}
													} else {
														if (checkPath(newPath)) {
															if (newFile(f_new)) {
																Toast
																		.makeText(
																				FileView.this,
																				getResources()
																						.getString(
																								R.string.str_file_createsuccess),
																				Toast.LENGTH_SHORT)
																		.show();
																getFileDir(m_rootDir);
															} else {
																Toast
																		.makeText(
																				FileView.this,
																				getResources()
																						.getString(
																								R.string.str_file_error),
																				Toast.LENGTH_SHORT)
																		.show();
															}
														} else {
															Toast
																	.makeText(
																			FileView.this,
																			getResources()
																					.getString(
																							R.string.str_file_wrongformat),
																			Toast.LENGTH_SHORT)
																	.show();
														}
													}
												}
											})
									.setNegativeButton(R.string.str_no,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											}).show();
						}

					}
				});

		nameDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		nameDialog.show();
	}

	/**
	 * Renames one entry inside its own parent folder. The text box starts with the current name.
	 * OK builds the target from the parent path plus the new text, and a second dialog confirms
	 * before renameTo runs.
	 */
	private void modifyFileOrDir(File f) {
		final File f_old = f;
		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_rename, null);
		m_et_edit = (EditText) v_View.findViewById(R.id.rename_edit);
		m_et_edit.setText(f_old.getName());

		DialogInterface.OnClickListener listenerFileEdit = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String modName = m_et_edit.getText().toString();
				String pFile = f_old.getParentFile().getPath() + "/";
				final String newPath = pFile + modName;
				final File f_new = new File(newPath);

				// If the target exists, an unchanged name gets the modify-failed toast and a
				// different name gets the already-exists toast. Neither case opens the confirm
				// dialog.
				if (f_new.exists()) {
					if (!modName.equals(f_old.getName())) {
						Toast.makeText(
								FileView.this,
								getResources().getString(
										R.string.str_file_selectedfile)
										+ modName
										+ "'"
										+ getResources()
												.getString(
														R.string.str_file_selectedfileredefined),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								FileView.this,
								getResources().getString(
										R.string.str_file_modifynamefailed),
								Toast.LENGTH_SHORT).show();
					}

				} else {
					new AlertDialog.Builder(FileView.this)
							.setTitle(
									getResources().getString(
											R.string.str_alert))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									getResources().getString(
											R.string.str_file_modify)
											+ (f_old.isDirectory() ? getResources()
													.getString(
															R.string.str_file_folder)
													+ "'"
													: getResources()
															.getString(
																	R.string.str_file_file)
															+ "'")
											+ f_old.getName()
											+ "'"
											+ getResources().getString(
													R.string.str_file_nameto)
											+ "'" + modName + "'?")
							.setPositiveButton(R.string.str_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Folders and files take the same steps here:
											// checkPath, then renameTo, with a false return shown
											// as the error toast and success relisting the root.
											if (f_old.isDirectory()) {
												if (checkPath(newPath)) {
													if (f_old.renameTo(f_new)) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_modifysuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												if (checkPath(newPath)) {
													if (f_old.renameTo(f_new)) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_modifysuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									})
							.setNegativeButton(R.string.str_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		};

		AlertDialog renameDialog = new AlertDialog.Builder(FileView.this)
				.create();
		renameDialog.setView(v_View);
		renameDialog.setButton(getResources().getString(R.string.str_ok),
				listenerFileEdit);
		renameDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		renameDialog.show();
	}

	/**
	 * Copies one entry into a folder the user types, prefilled with the entry's current parent.
	 * The target is that folder plus the entry's name. copyDir and copyFile receive the target's
	 * parent and append the name themselves. A successful copy does not relist the grid.
	 */
	private void copyFileOrDir(File f) {
		final File f_old = f;
		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_copy, null);
		m_et_edit = (EditText) v_View.findViewById(R.id.copy_edit);
		m_et_edit.setText(f.getParent());

		DialogInterface.OnClickListener listenerCopy = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_path = m_et_edit.getText().toString();
				// Joins with a single separator however the folder is typed: dir/x and dir/x/ both
				// give dir/x/a.jpg for a.jpg.
				if (new_path.endsWith(File.separator)) {
					new_path = new_path + f_old.getName();
				} else {
					new_path = new_path + File.separator + f_old.getName();
				}

				final File f_new = new File(new_path);

				// The exists check runs before the confirm dialog. Leaving the prefilled folder
				// unchanged always lands here, because the target is then the source path itself.
				if (f_new.exists()) {
					Toast.makeText(
							FileView.this,
							getResources().getString(
									R.string.str_file_selectedfile)
									+ "'"
									+ f_new.getName()
									+ "'"
									+ getResources()
											.getString(
													R.string.str_file_selectedfileredefined),
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(FileView.this)
							.setTitle(R.string.str_alert)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									getResources().getString(
											R.string.str_file_copy)
											+ (f_old.isDirectory() ? getResources()
													.getString(
															R.string.str_file_folder)
													: getResources()
															.getString(
																	R.string.str_file_file))
											+ "'" + f_old.getName() + "'"
											+ getResources().getString(
													R.string.str_file_copyto)
											+ "'" + f_new.getParent() + "'?")
							.setPositiveButton(R.string.str_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (f_old.isDirectory()) {
												if (checkPath(f_new.getPath())) {
													if (copyDir(
															f_old.getPath(),
															f_new.getParent())) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_copysuccess),
																		Toast.LENGTH_SHORT)
																.show();
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												if (checkPath(f_new.getPath())) {
													if (copyFile(
															f_old.getPath(),
															f_new.getParent())) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_copysuccess),
																		Toast.LENGTH_SHORT)
																.show();
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									})
							.setNegativeButton(R.string.str_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		};

		AlertDialog copyDialog = new AlertDialog.Builder(FileView.this)
				.create();
		copyDialog.setView(v_View);
		copyDialog.setButton(getResources().getString(R.string.str_ok),
				listenerCopy);
		copyDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		copyDialog.show();
	}

	/**
	 * Same flow as copyFileOrDir, but it calls moveDir or moveFile, which copy first and then
	 * delete the source. On success the grid returns to the root folder.
	 */
	private void moveFileOrDir(File f) {
		final File f_old = f;
		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_move, null);

		m_et_edit = (EditText) v_View.findViewById(R.id.move_edit);
		m_et_edit.setText(f.getParent());

		DialogInterface.OnClickListener listenerMove = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_path = m_et_edit.getText().toString();

				if (new_path.endsWith(File.separator)) {
					new_path = new_path + f_old.getName();
				} else {
					new_path = new_path + File.separator + f_old.getName();
				}

				final File f_new = new File(new_path);

				if (f_new.exists()) {
					Toast.makeText(
							FileView.this,
							getResources().getString(
									R.string.str_file_selectedfile)
									+ "'"
									+ f_new.getName()
									+ "'"
									+ getResources()
											.getString(
													R.string.str_file_selectedfileredefined),
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(FileView.this)
							.setTitle(R.string.str_alert)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(
									getResources().getString(
											R.string.str_file_move)
											+ (f_old.isDirectory() ? getResources()
													.getString(
															R.string.str_file_folder)
													: getResources()
															.getString(
																	R.string.str_file_file))
											+ "'" + f_old.getName() + "'"
											+ getResources().getString(
													R.string.str_file_moveto)
											+ "'" + f_new.getParent() + "'?")
							.setPositiveButton(R.string.str_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (f_old.isDirectory()) {
												if (checkPath(f_new.getPath())) {
													if (moveDir(
															f_old.getPath(),
															f_new.getParent())) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_movesuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												if (checkPath(f_new.getPath())) {
													if (moveFile(
															f_old.getPath(),
															f_new.getParent())) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_movesuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									})
							.setNegativeButton(R.string.str_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		};

		AlertDialog moveDialog = new AlertDialog.Builder(FileView.this)
				.create();
		moveDialog.setView(v_View);
		moveDialog.setButton(getResources().getString(R.string.str_ok),
				listenerMove);
		moveDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		moveDialog.show();

	}

	/**
	 * Deletes one entry after a confirmation that names it as a folder or a file. Folders go
	 * through the recursive delDir and files through delFile; success relists the root.
	 */
	private void delFileOrDir(File f) {
		final File f_del = f;

		new AlertDialog.Builder(FileView.this)
				.setTitle(R.string.str_alert)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(
						getResources().getString(R.string.str_file_delete)
								+ (f_del.isDirectory() ? getResources()
										.getString(R.string.str_file_folder)
										+ "'" : getResources().getString(
										R.string.str_file_file)
										+ "'") + f_del.getName() + "'?")
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (f_del.isDirectory()) {
									if (delDir(f_del)) {
										Toast.makeText(
												FileView.this,
												getResources()
														.getString(
																R.string.str_file_deletesuccess),
												Toast.LENGTH_SHORT).show();
										getFileDir(m_rootDir);
									} else {
										Toast.makeText(
												FileView.this,
												getResources()
														.getString(
																R.string.str_file_error),
												Toast.LENGTH_SHORT).show();
									}
								} else {
									if (delFile(f_del)) {
										Toast.makeText(
												FileView.this,
												getResources()
														.getString(
																R.string.str_file_deletesuccess),
												Toast.LENGTH_SHORT).show();
										getFileDir(m_rootDir);
									} else {
										Toast.makeText(
												FileView.this,
												getResources()
														.getString(
																R.string.str_file_error),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						})
				.setNegativeButton(R.string.str_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	// 创建空文件
	private boolean newFile(File f) {
		// Creates an empty file. The result reflects only whether createNewFile threw: a missing
		// parent folder throws an IOException and gives false.
		boolean result = false;
		try {
			f.createNewFile();

			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	// 复制文件
	private boolean copyFile(String oldPath, String newPath) {
		// Copies one file into the folder newPath under its own name. The folder and an empty
		// target file are created first. Bytes are then streamed in 1444-byte reads until read
		// returns -1. try-with-resources closes both streams even when a write throws. Any
		// exception gives false.
		boolean result = false;

		try {
			File f_old = new File(oldPath);
			String f_new;
			// Uses the same single-separator join as the dialogs, so the name is added with
			// exactly one separator.
			if (newPath.endsWith(File.separator)) {
				f_new = newPath + f_old.getName();
			} else {
				f_new = newPath + File.separator + f_old.getName();
			}

			// mkdirs returns false when the folder already exists. Its result is not checked, so
			// an existing destination folder does not stop the copy.
			new File(newPath).mkdirs();
			new File(f_new).createNewFile();

			int byteread = 0;
			if (f_old.exists()) {
				try (InputStream inStream = new FileInputStream(oldPath);
						FileOutputStream fs = new FileOutputStream(f_new)) {
					byte[] buffer = new byte[1444];
					while ((byteread = inStream.read(buffer)) != -1) {
						fs.write(buffer, 0, byteread);
					}
				}
			}

			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	// 复制文件夹
	private boolean copyDir(String oldPath, String newPath) {
		// Copies folder oldPath as a new folder with the same name inside newPath, recursing into
		// subfolders with the new folder as their destination. Example: copying a/pics into b
		// creates b/pics. It then copies a/pics/x.jpg into b/pics and a/pics/sub into b/pics/sub.
		boolean result = false;
		try {
			File f_old = new File(oldPath);
			// The copy is named after the source folder; d_new is the folder that each child is
			// copied into.
			String d_new = newPath + File.separator + f_old.getName();

			new File(d_new).mkdirs();

			// listFiles returns null if the folder cannot be read. The loop then throws a
			// NullPointerException, which the catch turns into a false result.
			File[] files = f_old.listFiles();
			String d_old;
			// Every entry is tried; one that fails makes the whole copy fail.
			boolean copied = true;
			for (int i = 0; i < files.length; i++) {
				d_old = oldPath + File.separator + files[i].getName();

				if (files[i].isFile()) {
					copied &= copyFile(d_old, d_new);
				} else {
					copied &= copyDir(d_old, d_new);
				}
			}

			result = copied;
		} catch (Exception e) {
		}

		return result;
	}

	// 移动文件
	private boolean moveFile(String oldPath, String newPath) {
		// Copy, then delete: the source is deleted only after copyFile reports success, and the
		// result of the delete does not affect the return value.
		boolean ret = false;
		try {
			if (copyFile(oldPath, newPath)) {
				new File(oldPath).delete();
				ret = true;
			}
		} catch (Exception e) {
		}

		return ret;
	}

	// 移动文件夹
	private boolean moveDir(String oldPath, String newPath) {
		// True only when the whole tree was copied and the original tree was then fully deleted.
		// If the delete fails, both copies remain and the result is false.
		boolean ret = false;

		try {
			if (copyDir(oldPath, newPath)) {
				if (delDir(new File(oldPath))) {
					ret = true;
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	// 删除文件
	private boolean delFile(File f) {
		// Returns what File.delete reports. A path that no longer exists gives false without a
		// delete being tried.
		boolean ret = false;

		try {
			if (f.exists()) {
				ret = f.delete();
			}
		} catch (Exception e) {
		}

		return ret;
	}

	// 删除文件夹
	private boolean delDir(File f) {
		// Deletes bottom-up: subfolders recursively, plain files directly, and then the folder
		// itself, because File.delete removes only empty folders. A failing subfolder stops the
		// walk at once with false. A file that fails to delete is not reported directly, but it
		// keeps the folder non-empty, so the final delete returns false.
		boolean result = false;
		try {
			if (f.exists()) {
				File[] files = f.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						if (!delDir(files[i])) {
							return result;
						}
					} else {
						files[i].delete();
					}
				}

				result = f.delete();
			}
		} catch (Exception e) {
		}

		return result;
	}

	// 打开文件
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		Uri uri = Uri.fromFile(f);
		intent.setDataAndType(uri, type);
		startActivity(intent);
	}

	static String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase(Locale.getDefault());

		/*
		 * 依扩展名的类型决定MimeType
		 */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("txt")) {
			type = "text";
		} else {
			type = "*";

		}

		type += "/*";
		return type;
	}

	/**
	 * Marks every entry as checked and sets a new adapter so the grid redraws with the marks;
	 * cancelAll does the reverse. For an empty folder the loop body never runs.
	 */
	private void checkAll() {
		int j = mData.size();
		for (int i = 0; i < j; i++) {
			mData.get(i).cCheck = true;
			m_picView.setAdapter(new FileAdapter(this, mData));
		}
	}

	private void cancelAll() {
		int j = mData.size();
		for (int i = 0; i < j; i++) {
			mData.get(i).cCheck = false;
			m_picView.setAdapter(new FileAdapter(this, mData));
		}
	}

	/**
	 * Collects the checked entries from mData in order into fileCheck, filling its first
	 * iCheckNumber slots. With exactly one check, the toolbar position goes to the single-entry
	 * action for that entry. Any other count goes to the batch version with the array and the
	 * count. Positions 0 and 5 never reach this method.
	 */
	private void controlSelectedItems(int index) {
		int iFileNumber = mData.size();
		File[] fileCheck = new File[iFileNumber];
		File file = null;
		int iCheckNumber = 0;

		for (int i = 0; i < iFileNumber; i++) {
			if (mData.get(i).cCheck) {
				file = new File(mData.get(i).paths);
				fileCheck[iCheckNumber] = file;
				iCheckNumber++;
			}
		}

		if (iCheckNumber == 1) {
			switch (index) {
			case 1:
				delFileOrDir(file);
				break;
			case 2:
				copyFileOrDir(file);
				break;
			case 3:
				moveFileOrDir(file);
				break;
			case 4:
				modifyFileOrDir(file);
				break;
			}
		} else {
			switch (index) {
			case 1:
				delFileOrDirAll(fileCheck, iCheckNumber);
				break;
			case 2:
				copyFileOrDirAll(fileCheck, iCheckNumber);
				break;
			case 3:
				moveFileOrDirAll(fileCheck, iCheckNumber);
				break;
			case 4:
				renameFileOrDirAll(fileCheck, iCheckNumber);
				break;
			}
		}
	}

	/************************************* 多选文件删除 ***********************************/
	private void delFileOrDirAll(File[] fileCheck, final int filenumber) {
		// Counts files and folders to build the confirm text, then deletes the entries in order.
		// Each success relists the root. Each failure toasts the entry's name with the
		// delete-error text, and the loop continues. After the loop, a summary toast built from
		// the same count phrase is shown.
		final File[] f_Old = fileCheck;

		final int iFile = getFileNumber(f_Old, filenumber);
		int iFolder = getDirNumber(f_Old, filenumber);
		final String message = getWarnMessage(iFolder, iFile);

		new AlertDialog.Builder(FileView.this)
				.setTitle(R.string.str_alert)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(
						getResources().getString(R.string.str_file_delete)
								+ message + "?")
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								for (int i = 0; i < filenumber; i++) {
									if (f_Old[i].isDirectory()) {
										if (delDir(f_Old[i])) {
											getFileDir(m_rootDir);
										} else {
											Toast.makeText(
													FileView.this,
													f_Old[i].getName()
															+ getResources()
																	.getString(
																			R.string.str_file_deleteerror),
													Toast.LENGTH_SHORT).show();
										}
									} else {
										if (delFile(f_Old[i])) {
											getFileDir(m_rootDir);
										} else {
											Toast.makeText(
													FileView.this,
													f_Old[i].getName()
															+ getResources()
																	.getString(
																			R.string.str_file_deleteerror),
													Toast.LENGTH_SHORT).show();
										}
									}
								}

								Toast
										.makeText(
												FileView.this,
												getResources()
														.getString(
																R.string.str_file_selected)
														+ message
														+ getResources()
																.getString(
																		R.string.str_file_deletesuccess),
												Toast.LENGTH_SHORT).show();
							}
						})
				.setNegativeButton(R.string.str_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/************************************* 多选文件复制 ***********************************/
	private void copyFileOrDirAll(File[] fileCheck, final int ichecknumber) {
		// Batch copy: one folder prompt, then target paths for all entries, one confirmation
		// naming the first target's parent, and then the copies. Each entry lands in one of four
		// semicolon-ended name lists: already existing, copied, failed, or rejected by checkPath.
		// getCopyMessage turns these lists into a single toast.
		final File[] f_Old = fileCheck;
		final File[] f_New = new File[ichecknumber];

		int iFile = getFileNumber(f_Old, ichecknumber);
		int iFolder = getDirNumber(f_Old, ichecknumber);
		final String message = getWarnMessage(iFolder, iFile);

		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_copy, null);
		m_et_edit = (EditText) v_View.findViewById(R.id.copy_edit);
		// The prompt is prefilled with the first checked entry's parent folder.
		m_et_edit.setText(f_Old[0].getParent());

		DialogInterface.OnClickListener listenerCopyAll = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_path = m_et_edit.getText().toString();

				for (int i = 0; i < ichecknumber; i++) {
					String tempPath = new_path;
					if (tempPath.endsWith(File.separator)) {
						tempPath += f_Old[i].getName();
					} else {
						tempPath += (File.separator + f_Old[i].getName());
					}

					f_New[i] = new File(tempPath);
				}

				new AlertDialog.Builder(FileView.this)
						.setTitle(R.string.str_alert)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getString(R.string.str_file_copy)
										+ message
										+ getResources().getString(
												R.string.str_file_copyto)
										+ "'" + f_New[0].getParent() + "'?")
						.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Each list stays null until its first name is added, so
										// getCopyMessage can tell an empty list from a filled one.
										// For example, two copied files give a.jpg;b.jpg;.
										String existFile = null;
										String errorCopy = null;
										String successCopy = null;
										String formCopy = null;

										for (int j = 0; j < ichecknumber; j++) {
											if (f_New[j].exists()) {
												// An existing target is recorded and skipped before
												// any copy is tried for that entry.
												existFile = (existFile == null ? "" : existFile) + (f_New[j].getName() + ";");
											} else {
												if (f_Old[j].isDirectory()) {
													if (checkPath(f_New[j]
															.getPath())) {
														if (copyDir(
																f_Old[j]
																		.getPath(),
																f_New[j]
																		.getParent())) {
															successCopy = (successCopy == null ? "" : successCopy) + (f_Old[j]
																	.getName() + ";");
															// The root is relisted after each successful copy,
															// not once at the end of the loop.
															getFileDir(m_rootDir);
														} else {
															errorCopy = (errorCopy == null ? "" : errorCopy) + (f_Old[j]
																	.getName() + ";");
														}
													} else {
														formCopy = (formCopy == null ? "" : formCopy) + (f_Old[j]
																.getName() + ";");
													}
												} else {
													if (checkPath(f_New[j]
															.getPath())) {
														if (copyFile(
																f_Old[j]
																		.getPath(),
																f_New[j]
																		.getParent())) {
															successCopy = (successCopy == null ? "" : successCopy) + (f_Old[j]
																	.getName() + ";");
															getFileDir(m_rootDir);
														} else {
															errorCopy = (errorCopy == null ? "" : errorCopy) + (f_Old[j]
																	.getName() + ";");
														}
													} else {
														formCopy = (formCopy == null ? "" : formCopy) + (f_Old[j]
																.getName() + ";");
													}
												}
											}
										}
										Toast
												.makeText(
														FileView.this,
														getCopyMessage(
																existFile,
																errorCopy,
																successCopy,
																formCopy),
														Toast.LENGTH_SHORT)
												.show();
									}
								})
						.setNegativeButton(R.string.str_no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		};

		AlertDialog copyDialog = new AlertDialog.Builder(FileView.this)
				.create();
		copyDialog.setView(v_View);
		copyDialog.setButton(getResources().getString(R.string.str_ok),
				listenerCopyAll);
		copyDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		copyDialog.show();
	}

	/************************************* 多选文件移动 ***********************************/
	private void moveFileOrDirAll(File[] fileCheck, final int ichecknumber) {
		// Batch move follows the batch-copy flow, but reports each entry with its own toast
		// instead of a combined message, and relists the root after each successful move. An entry
		// whose target exists is skipped with an already-exists toast.
		final File[] f_Old = fileCheck;
		final File[] f_New = new File[ichecknumber];

		int iFile = getFileNumber(f_Old, ichecknumber);
		int iFolder = getDirNumber(f_Old, ichecknumber);
		final String message = getWarnMessage(iFolder, iFile);

		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_move, null);

		m_et_edit = (EditText) v_View.findViewById(R.id.move_edit);
		m_et_edit.setText(f_Old[0].getParent());

		DialogInterface.OnClickListener listenerMove = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_path = m_et_edit.getText().toString();

				// Builds the targets with the same single-separator loop as batch copy.
				for (int i = 0; i < ichecknumber; i++) {
					String tempPath = new_path;
					if (tempPath.endsWith(File.separator)) {
						tempPath += f_Old[i].getName();
					} else {
						tempPath += (File.separator + f_Old[i].getName());
					}

					f_New[i] = new File(tempPath);
				}

				new AlertDialog.Builder(FileView.this)
						.setTitle(R.string.str_alert)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getString(R.string.str_file_move)
										+ message
										+ getResources().getString(
												R.string.str_file_moveto)
										+ "'" + f_New[0].getParent() + "'?")
						.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										for (int j = 0; j < ichecknumber; j++) {
											if (f_New[j].exists()) {
												Toast.makeText(
														FileView.this,
														getResources().getString(
																R.string.str_file_selectedfile)
																+ "'"
																+ f_New[j].getName()
																+ "'"
																+ getResources()
																		.getString(
																				R.string.str_file_selectedfileredefined),
														Toast.LENGTH_SHORT).show();
											} else if (f_Old[j].isDirectory()) {
												if (checkPath(f_New[j].getPath())) {
													if (moveDir(
															f_Old[j].getPath(),
															f_New[j]
																	.getParent())) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_movesuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												if (checkPath(f_New[j].getPath())) {
													if (moveFile(
															f_Old[j].getPath(),
															f_New[j]
																	.getParent())) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_movesuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									}
								})
						.setNegativeButton(R.string.str_no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		};

		AlertDialog moveDialog = new AlertDialog.Builder(FileView.this)
				.create();
		moveDialog.setView(v_View);
		moveDialog.setButton(getResources().getString(R.string.str_ok),
				listenerMove);
		moveDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		moveDialog.show();
	}

	/************************************* 多选文件重命名 ***********************************/
	private void renameFileOrDirAll(File[] fileCheck, final int ichecknumber) {
		// Batch rename inside the current folder. The typed name is split at its last dot into a
		// base and an extension. The first entry gets the name as typed, and entry j after it gets
		// base_j plus the extension. For pic.png and three entries that is pic.png, pic_1.png and
		// pic_2.png; for notes, with no dot, it is notes, notes_1 and notes_2.
		final File[] f_Old = fileCheck;
		final File[] f_New = new File[ichecknumber];

		v_View = LayoutInflater.from(FileView.this).inflate(
				R.layout.alert_rename, null);
		m_et_edit = (EditText) v_View.findViewById(R.id.rename_edit);
		m_et_edit.setText(f_Old[0].getName());

		DialogInterface.OnClickListener listenerFileEdit = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String new_FileName = m_et_edit.getText().toString();
				// Targets go into the folder currently listed. All checked entries come from there
				// too, because mData holds only that folder.
				String old_Path = m_strPath + "/";
				String filename;
				String formatName;
				String tempName;
				String tempPath;

				int iFile = getFileNumber(f_Old, ichecknumber);
				int iFolder = getDirNumber(f_Old, ichecknumber);
				String message = getWarnMessage(iFolder, iFile);

				// A name without a dot is all base, with no extension.
				int iDot = new_FileName.lastIndexOf(".");
				if (iDot < 0) {
					iDot = new_FileName.length();
				}
				filename = new_FileName.substring(0, iDot);
				formatName = new_FileName.substring(iDot, new_FileName.length());
				for (int j = 0; j < ichecknumber; j++) {
					if (j == 0) {
						tempName = filename + formatName;
					} else {
						// Suffixes start at 1 because entry 0 keeps the typed name unchanged.
						tempName = filename + "_" + j + formatName;
					}

					tempPath = old_Path + tempName;
					f_New[j] = new File(tempPath);
				}

				new AlertDialog.Builder(FileView.this)
						.setTitle(R.string.str_alert)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(
								getResources().getString(
										R.string.str_file_modify)
										+ "'"
										+ message
										+ "'"
										+ getResources().getString(
												R.string.str_file_nameto)
										+ "'" + new_FileName + "'?")

						.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Renames run in checked order. A renameTo that fails
										// shows the error toast and the loop moves on to the next
										// entry; each success relists the root.
										for (int j = 0; j < ichecknumber; j++) {
											if (f_Old[j].isDirectory()) {
												if (checkPath(f_New[j].getPath())) {
													if (f_Old[j]
															.renameTo(f_New[j])) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_modifysuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											} else {
												if (checkPath(f_New[j].getPath())) {
													if (f_Old[j]
															.renameTo(f_New[j])) {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_modifysuccess),
																		Toast.LENGTH_SHORT)
																.show();
														getFileDir(m_rootDir);
													} else {
														Toast
																.makeText(
																		FileView.this,
																		getResources()
																				.getString(
																						R.string.str_file_error),
																		Toast.LENGTH_SHORT)
																.show();
													}
												} else {
													Toast
															.makeText(
																	FileView.this,
																	getResources()
																			.getString(
																					R.string.str_file_wrongformat),
																	Toast.LENGTH_SHORT)
															.show();
												}
											}
										}
									}
								})
						.setNegativeButton(R.string.str_no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).show();
			}
		};

		AlertDialog renameDialog = new AlertDialog.Builder(FileView.this)
				.create();
		renameDialog.setView(v_View);
		renameDialog.setButton(getResources().getString(R.string.str_ok),
				listenerFileEdit);
		renameDialog.setButton2(getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		renameDialog.show();
	}

	/**
	 * Builds one map per label, with the icon under itemImage and the label under itemText.
	 * SimpleAdapter binds these keys to item_image and item_text in the toolbar_items layout.
	 */
	private SimpleAdapter getMenuAdapter(String[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", imageResourceArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}

		return new SimpleAdapter(this, data,
				R.layout.toolbar_items, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });
	}

	/**
	 * Counts folders among the first filenumber entries; getFileNumber counts the rest, so the two
	 * sums add up to filenumber.
	 */
	private int getDirNumber(File[] files, int filenumber) {
		int iFolder = 0;
		for (int i = 0; i < filenumber; i++) {
			if (files[i].isDirectory()) {
				iFolder++;
			}
		}

		return iFolder;
	}

	/**
	 * Counts the entries that are not folders, so anything that is not a directory counts as a
	 * file.
	 */
	private int getFileNumber(File[] files, int filenumber) {
		int iFile = 0;
		for (int i = 0; i < filenumber; i++) {
			if (!files[i].isDirectory()) {
				iFile++;
			}
		}
		return iFile;
	}

	/**
	 * Builds the count phrase used in confirm and summary texts. Two files and one folder give 2,
	 * then numfileand, then 1, then numfolder. Three files alone give 3 followed by numfile. When
	 * both counts are 0 the result is null.
	 */
	private String getWarnMessage(int iFolders, int iFiles) {
		String message = null;

		if (iFolders == 0) {
			if (iFiles != 0) {
				message = iFiles
						+ getResources().getString(R.string.str_file_numfile);
			}
		} else {
			if (iFiles != 0) {
				message = iFiles
						+ getResources().getString(R.string.str_file_numfileand)
						+ iFolders
						+ getResources().getString(R.string.str_file_numfolder);
			} else {
				message = iFolders
						+ getResources().getString(R.string.str_file_numfolder);
			}
		}
		return message;
	}

	/**
	 * Combines the non-null success, format, failure and exists lists into one toast. When all four
	 * are null, the result is null.
	 */
	private String getCopyMessage(String strExist, String strError,
			String strSuccess, String strForm) {
		// Segments always appear in the order copied, wrong format, failed, already exists, and
		// each appears only when its list is non-null. Only failures, for example, give the file
		// label, the names and the copyfailed text.
		String message = null;
		if (strExist == null) {
			if (strError == null) {
				if (strForm == null) {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess);
					}
				} else {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat);
					}
				}
			} else {
				if (strForm == null) {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed);
					}
				} else {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat)
								+ getResources().getString(
										R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat)
								+ getResources().getString(
										R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed);
					}
				}
			}
		} else {
			if (strError == null) {
				if (strForm == null) {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					}
				} else {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					}
				}
			} else {
				if (strForm == null) {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					}
				} else {
					if (strSuccess != null) {
						message = getResources().getString(
								R.string.str_file_file)
								+ strSuccess
								+ getResources().getString(
										R.string.str_file_copysuccess)
								+ getResources().getString(
										R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat)
								+ getResources().getString(
										R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					} else {
						message = getResources().getString(
								R.string.str_file_file)
								+ strForm
								+ getResources().getString(
										R.string.str_file_wrongformat)
								+ getResources().getString(
										R.string.str_file_file)
								+ strError
								+ getResources().getString(
										R.string.str_file_copyfailed)
								+ strExist
								+ getResources().getString(
										R.string.str_file_existfailed);
					}
				}
			}
		}
		return message;
	}

	/**
	 * Formats a file length in 1024-based units with two decimals. The float quotient gets 000
	 * appended and is cut two characters past its dot, so the digits are truncated rather than
	 * rounded. 1536 bytes gives 1.5, then 1.5000, cut to 1.50KB. Under 1024 it gives the raw count
	 * with B, such as 512B. Anything that is not a file gives an empty string.
	 */
	private static String fileSizeMsg(File f) {
		String show = "";
		if (f.isFile()) {
			long length = f.length();
			int sub_index = 0;
			// The thresholds are 1024 cubed, 1024 squared and 1024, so each unit is used from one
			// whole unit upward.
			if (length >= 1073741824) {
				sub_index = (String.valueOf((float) length / 1073741824))
						.indexOf(".");
				show = ((float) length / 1073741824 + "000").substring(0,
						sub_index + 3)
						+ "GB";
			} else if (length >= 1048576) {
				sub_index = (String.valueOf((float) length / 1048576))
						.indexOf(".");
				show = ((float) length / 1048576 + "000").substring(0,
						sub_index + 3)
						+ "MB";
			} else if (length >= 1024) {
				sub_index = (String.valueOf((float) length / 1024)).indexOf(".");
				show = ((float) length / 1024 + "000").substring(0,
						sub_index + 3)
						+ "KB";
			} else if (length < 1024) {
				show = String.valueOf(length) + "B";
			}
		}

		return show;
	}

	/**
	 * Accepts a path only when it contains no backslash; no other character is checked.
	 */
	private static boolean checkPath(String newName) {
		boolean ret = false;

		if (newName.indexOf("\\") == -1) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Receives CheckStatus broadcasts: a non-zero MARK extra enables the toolbar's entry actions,
	 * and zero or a missing MARK key disables them. A broadcast without extras makes getExtras
	 * return null. The resulting exception is caught, and clickable keeps its previous value.
	 */
	public class mServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			try {
				int iMark = intent.getExtras().getInt("MARK");

				if (iMark != 0) {
					clickable = true;
				} else {
					clickable = false;
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Shows the chosen image folder in the settings dialog and forwards it to
	 * ToupView.m_mainActivity.setRootDir. It does not change the folder this activity browses or
	 * m_rootDir.
	 */
	public void setRootDir(String path) {
		m_tv_path.setText(path);
		ToupView.m_mainActivity.setRootDir(path);
	}
}
