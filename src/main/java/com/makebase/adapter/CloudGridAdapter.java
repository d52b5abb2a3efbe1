/*
 * Feeds a grid that steps through three levels: categories, the children of one category, and then
 * a paged list of models. getCount, getItem and getView test childState before showingChildren, so
 * the model level wins when both are set. Model pages arrive through setSearchResults, and binding
 * the last model row asks the bottom listener for more.
 */
package com.makebase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evbenor.entity.CloudBean;
import com.evbenor.entity.CloudItemBean;
import com.example.protest.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端模型库三级网格：分类 → 子分类（isShowingChildren）→ 模型（isChildState，分页）
 */
public class CloudGridAdapter extends BaseAdapter {

	public interface OnBottomListener {
		void onBottomReached();
	}

	public static class ViewHolder {
		TextView name;
	}

	private static final int PAGE_SIZE = 10;

	private Context context;
	private List<CloudBean.RowsBean.ModelTypesBean> types;
	private List<CloudItemBean.RowsBean> models = new ArrayList<CloudItemBean.RowsBean>();
	/**
	 * childState marks the model level, showingChildren the child-category level.
	 */
	private boolean showingChildren, childState, canLoadMore;
	private int parentPosition;
	private OnBottomListener bottomListener;

	public CloudGridAdapter(Context context, List<CloudBean.RowsBean.ModelTypesBean> types) {
		this.context = context;
		this.types = types;
	}

	public boolean isShowingChildren() {
		return showingChildren;
	}

	public boolean isChildState() {
		return childState;
	}

	public int getParentPosition() {
		return parentPosition;
	}

	/** 显示第 parentPos 个分类的子分类（showingChildren 为 false 时回到分类） */
	public void setShowingChildren(boolean showingChildren, int parentPos) {
		this.showingChildren = showingChildren;
		this.parentPosition = parentPos;
		// Any change of category level leaves the model level.
		childState = false;
	}

	/** 选中子分类：切到模型列表，等待 setSearchResults */
	public void setSelectedPosition(int position) {
		childState = true;
		// Empty until setSearchResults supplies the models, so no models from an earlier choice
		// show meanwhile.
		models = new ArrayList<CloudItemBean.RowsBean>();
		notifyDataSetChanged();
	}

	public void setSearchResults(List<CloudItemBean.RowsBean> results) {
		// The grid is not notified here; the caller must call notifyDataSetChanged. A size that is
		// a multiple of ten suggests a full last page: 20 results allow another load, while 23 or
		// 0 do not.
		models = results;
		canLoadMore = !results.isEmpty() && results.size() % PAGE_SIZE == 0;
	}

	public boolean canLoadMore() {
		return canLoadMore;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		this.canLoadMore = canLoadMore;
	}

	public void setOnBottomListener(OnBottomListener listener) {
		bottomListener = listener;
	}

	@Override
	public int getCount() {
		if (childState) {
			return models.size();
		}
		if (showingChildren) {
			return types.get(parentPosition).getChildren().size();
		}
		return types.size();
	}

	@Override
	public Object getItem(int position) {
		if (childState) {
			return models.get(position);
		}
		if (showingChildren) {
			return types.get(parentPosition).getChildren().get(position);
		}
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud_grid, parent, false);
			holder = new ViewHolder();
			// The inflated row is itself the TextView.
			holder.name = (TextView) convertView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Object item = getItem(position);
		if (childState) {
			holder.name.setText(((CloudItemBean.RowsBean) item).getName());
			// Fires each time the last model row is bound, possibly more than once; canLoadMore
			// lets the listener decide whether to fetch.
			if (position == getCount() - 1 && bottomListener != null) {
				bottomListener.onBottomReached();
			}
		} else if (showingChildren) {
			holder.name.setText(((CloudBean.RowsBean.ModelTypesBean.ChildrenBean) item).getName());
		} else {
			holder.name.setText(((CloudBean.RowsBean.ModelTypesBean) item).getName());
		}
		return convertView;
	}
}
