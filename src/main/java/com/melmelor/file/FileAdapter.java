package com.melmelor.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelor.toupview.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The grid's adapter: one picview_items cell per entry, with an icon by type, the name and the
 * size. The check box shows only while the FileView that built it is in edit mode.
 */
public class FileAdapter extends BaseAdapter {
	private Context m_context;
	private ArrayList<ListItemInf> m_data;

	/**
	 * The list is kept, not copied: each check box writes cCheck straight into these entries, so
	 * whoever passed the list sees the checks in it.
	 */
	public FileAdapter(Context context, ArrayList<ListItemInf> data) {
		m_context = context;
		m_data = data;
	}

	public int getCount() {
		return m_data.size();
	}

	public Object getItem(int position) {
		return m_data.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an id names a different entry once the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(m_context).inflate(
					R.layout.picview_items, parent, false);
		}
		final ListItemInf item = m_data.get(position);
		ImageView iv_icon = (ImageView) convertView.findViewById(R.id.grid_icon);
		TextView tv_title = (TextView) convertView.findViewById(R.id.grid_title);
		TextView tv_size = (TextView) convertView.findViewById(R.id.grid_text);
		CheckBox cb_check = (CheckBox) convertView.findViewById(R.id.grid_check);

		// The icon is chosen from the file on disk each time a cell is bound, not from the entry's
		// fields.
		iv_icon.setImageResource(getIcon(new File(item.paths)));
		tv_title.setText(item.items);
		tv_size.setText(item.sizes);

		// The listener is cleared first, so that a reused cell does not change the entry it
		// showed before.
		cb_check.setOnCheckedChangeListener(null);
		// Setting the state while no listener is attached keeps a bound cell from writing back
		// into its entry.
		cb_check.setChecked(item.cCheck);
		// Edit mode is read from the context whenever a cell is bound, so a mode change shows only
		// after the grid binds its cells again. Any other context, such as SelectView, always
		// keeps the box hidden.
		boolean bEdit = m_context instanceof FileView && ((FileView) m_context).checkVisiable;
		cb_check.setVisibility(bEdit ? View.VISIBLE : View.GONE);
		cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				item.cCheck = isChecked;
			}
		});
		return convertView;
	}

	//根据扩展名选择图标
	private static int getIcon(File f) {
		// Folders are tested first, so a folder with an image-like name still gets the folder
		// icon.
		if (f.isDirectory()) {
			return R.drawable.type_folder;
		}
		// MIME prefixes win over the ".apk" test, which ignores case.
		String type = FileView.getMIMEType(f);
		if (type.startsWith("image")) {
			return R.drawable.type_image;
		} else if (type.startsWith("video")) {
			return R.drawable.type_video;
		} else if (type.startsWith("audio")) {
			return R.drawable.type_audio;
		} else if (f.getName().toLowerCase().endsWith(".apk")) {
			return R.drawable.type_apk;
		}
		return R.drawable.type_file;
	}
}
