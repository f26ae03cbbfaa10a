/*
 * Adapts one page of a shared TypeBean list to a grid; every position maps to list index page *
 * itemsPerPage + position. Selection lives in each bean's selected flag, which getView turns into
 * the cell background. setSelectedPosition only changes flags and does not refresh the grid
 * itself.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmeren.entity.TypeBean;

import java.util.List;

/**
 * Shows one page of the creator's types: items [page * itemsPerPage, (page + 1) * itemsPerPage)
 * of the shared list. The selected position is relative to the page; -1 marks none.
 */
public final class TypeGridAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<TypeBean> typeBeans;
	private int page;
	private int itemsPerPage;

	public TypeGridAdapter(Context context, List<TypeBean> typeBeans, int page, int itemsPerPage) {
		this.inflater = LayoutInflater.from(context);
		this.typeBeans = typeBeans;
		this.page = page;
		this.itemsPerPage = itemsPerPage;
	}

	/**
	 * Marks the bean at this page position as selected and clears the others on this page.
	 */
	public void setSelectedPosition(int position) {
		for (int i = 0; i < getCount(); i++) {
			// Only beans on this page change. Passing -1, or any position past the page's end,
			// clears every bean on the page.
			typeBeans.get(page * itemsPerPage + i).selected = (i == position);
		}
	}

	@Override
	public int getCount() {
		// Example: with 10 beans and 4 per page, page 2 has 10 - 8 = 2 items, and page 3 has -2,
		// clamped to 0.
		int count = typeBeans.size() - page * itemsPerPage;
		return Math.max(0, Math.min(count, itemsPerPage));
	}

	@Override
	public Object getItem(int position) {
		return typeBeans.get(page * itemsPerPage + position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the index in the whole list, so it is unique across pages.
		return page * itemsPerPage + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new cell is inflated only when no recycled view exists. Its holder is stored as the
		// tag, so later calls skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.create_qrcode_grid_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_type_icon);
			holder.name = (TextView) convertView.findViewById(R.id.tv_type_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TypeBean bean = (TypeBean) getItem(position);
		holder.icon.setImageResource(bean.iconRes);
		holder.name.setText(bean.name);
		// The background is set on every bind, so a recycled cell never keeps an old selection.
		convertView.setBackgroundResource(bean.selected ? R.drawable.type_grid_item_selected
				: R.drawable.type_grid_item_normal);
		return convertView;
	}

	private static final class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
