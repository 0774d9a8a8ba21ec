/*
 * Lets the user walk the folders under external storage's root and pick one. getDirs is the only
 * place that changes the folder shown: it sets m_strPath and the title, then builds a fresh mData
 * and adapter. A tap on a cell goes down into that folder, back goes up a level or closes at the
 * start folder, and Finish passes m_strPath on.
 */
package com.melmelor.file;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelor.toupview.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Chooses the picture folder for the settings dialog. It shows FileView's layouts but lists only
 * folders; Finish hands the folder shown to FileView.fl.setRootDir and closes.
 */
public class SelectView extends Activity {
	/**
	 * The floor of navigation: back while this path is shown closes the screen instead of going
	 * up.
	 */
	private String m_startPath = Environment.getExternalStorageDirectory().getPath();
	/**
	 * The folder now listed, and the value Finish hands over.
	 */
	private String m_strPath;
	private ArrayList<ListItemInf> mData;

	private GridView m_picView;
	private TextView tv_Title;

	private AdapterView.OnItemClickListener listener_picview = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions match mData's indexes because getDirs builds the adapter over this same
			// list.
			getDirs(mData.get(position).paths);
		}
	};

	private View.OnClickListener listener_return = new View.OnClickListener() {
		public void onClick(View v) {
			if (m_startPath.equals(m_strPath)) {
				finish();
			} else {
				// Goes up by listing the parent path string, so the title and m_strPath take that
				// string as it is.
				getDirs(new File(m_strPath).getParent());
			}
		}
	};

	private View.OnClickListener listener_finish = new View.OnClickListener() {
		public void onClick(View v) {
			// Hands the folder now shown to the FileView held in FileView's static fl.
			FileView.fl.setRootDir(m_strPath);
			finish();
		}
	};

	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Android requires requestWindowFeature before setContentView; the custom title layout can
		// only be set after the content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.file_title);

		tv_Title = (TextView) findViewById(R.id.Title_title);
		m_picView = (GridView) findViewById(R.id.file_grid);
		m_picView.setNumColumns(4);
		m_picView.setOnItemClickListener(listener_picview);
		// INVISIBLE rather than GONE keeps the hidden button's space in the title bar.
		findViewById(R.id.Title_Edit).setVisibility(View.INVISIBLE);
		ImageView iv_Title_Finish = (ImageView) findViewById(R.id.Title_Finish);
		iv_Title_Finish.setVisibility(View.VISIBLE);
		iv_Title_Finish.setOnClickListener(listener_finish);
		findViewById(R.id.Title_back).setOnClickListener(listener_return);

		getDirs(m_startPath);
	}

	//只列出文件夹
	private void getDirs(String filePath) {
		// Set before listing, so the title and back navigation follow the new path even when it
		// cannot be listed.
		m_strPath = filePath;
		tv_Title.setText(m_strPath);

		mData = new ArrayList<ListItemInf>();
		// listFiles returns null for a path that is not a readable folder; the grid is then just
		// empty.
		File[] files = new File(filePath).listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					ListItemInf map = new ListItemInf();
					map.items = files[i].getName();
					map.paths = files[i].getPath();
					// Folders carry an empty size text.
					map.sizes = "";
					map.cCheck = false;
					mData.add(map);
				}
			}
		}
		// A new adapter per level; its context is not a FileView, so the cells' check boxes stay
		// hidden.
		m_picView.setAdapter(new FileAdapter(this, mData));
	}
}
