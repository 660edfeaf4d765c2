// Stand-in for BRVAH's (BaseRecyclerViewAdapterHelper 2.x) BaseQuickAdapter: no registry serves the library.
package com.chad.library.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chad.library.adapter.base.entity.IExpandable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A RecyclerView adapter over a list of items: each row is inflated from a layout and filled by
 * {@link #convert}. Adds item/child click listeners, an empty view shown while the list is empty,
 * a load-more row at the end, and expand/collapse of {@link IExpandable} items.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    protected static final String TAG = BaseQuickAdapter.class.getSimpleName();

    /** View types of the adapter's own rows, kept clear of the small types that callers use. */
    public static final int EMPTY_VIEW = 0x00000555;
    public static final int LOADING_VIEW = 0x00000546;

    private static final int LOAD_MORE_DEFAULT = 0;
    private static final int LOAD_MORE_LOADING = 1;
    private static final int LOAD_MORE_END = 2;

    protected Context mContext;
    protected int mLayoutResId;
    protected LayoutInflater mLayoutInflater;
    protected List<T> mData;

    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;

    private FrameLayout mEmptyLayout;

    private RequestLoadMoreListener mRequestLoadMoreListener;
    private int mLoadMoreStatus = LOAD_MORE_DEFAULT;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        if (layoutResId != 0) {
            this.mLayoutResId = layoutResId;
        }
    }

    public BaseQuickAdapter(List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    /** Fills a row with its item. */
    protected abstract void convert(K helper, T item);

    // ---- data ----

    public List<T> getData() {
        return mData;
    }

    /** The item at the position, or null past the data (an empty or load-more row). */
    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    public void setNewData(List<T> data) {
        this.mData = data == null ? new ArrayList<T>() : data;
        if (mRequestLoadMoreListener != null) {
            mLoadMoreStatus = LOAD_MORE_DEFAULT;
        }
        notifyDataSetChanged();
    }

    public void addData(T data) {
        int before = getItemCount();
        mData.add(data);
        notifyRangeInserted(before, mData.size() - 1, 1);
    }

    public void addData(int position, T data) {
        int before = getItemCount();
        mData.add(position, data);
        notifyRangeInserted(before, position, 1);
    }

    public void addData(Collection<? extends T> newData) {
        int before = getItemCount();
        mData.addAll(newData);
        notifyRangeInserted(before, mData.size() - newData.size(), newData.size());
    }

    public void remove(int position) {
        int before = getItemCount();
        mData.remove(position);
        if (getItemCount() == before - 1) {
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mData.size() - position);
        } else {
            notifyDataSetChanged();
        }
    }

    private void notifyRangeInserted(int countBefore, int position, int count) {
        if (getItemCount() == countBefore + count) {
            notifyItemRangeInserted(position, count);
        } else {
            // The empty or load-more row came or went with the change.
            notifyDataSetChanged();
        }
    }

    // ---- listeners ----

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    // ---- empty view ----

    /** Inflates the layout as the view shown in place of the rows while the data is empty. */
    public void setEmptyView(int layoutResId, ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutResId, viewGroup, false);
        boolean insert = false;
        if (mEmptyLayout == null) {
            mEmptyLayout = new FrameLayout(view.getContext());
            mEmptyLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            insert = true;
        }
        mEmptyLayout.removeAllViews();
        mEmptyLayout.addView(view);
        if (insert && getEmptyViewCount() == 1) {
            notifyDataSetChanged();
        }
    }

    private int getEmptyViewCount() {
        if (mEmptyLayout == null || mEmptyLayout.getChildCount() == 0 || mData.size() != 0) {
            return 0;
        }
        return 1;
    }

    // ---- load more ----

    /** Shows a load-more row after the data; when it comes into view the listener is asked for more. */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mRequestLoadMoreListener = listener;
        mLoadMoreStatus = LOAD_MORE_DEFAULT;
    }

    /** The page asked for has come in: the load-more row may ask again. */
    public void loadMoreComplete() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        mLoadMoreStatus = LOAD_MORE_DEFAULT;
        notifyItemChanged(mData.size());
    }

    /** There is no more data: the load-more row says so and asks no more. */
    public void loadMoreEnd() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        mLoadMoreStatus = LOAD_MORE_END;
        notifyItemChanged(mData.size());
    }

    private int getLoadMoreViewCount() {
        if (mRequestLoadMoreListener == null || mData.size() == 0) {
            return 0;
        }
        return 1;
    }

    private View createLoadMoreView(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        layout.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(pad * 2, pad * 2));
        layout.addView(progressBar);
        TextView text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        layout.addView(text);
        return layout;
    }

    private void bindLoadMoreView(View view) {
        LinearLayout layout = (LinearLayout) view;
        ProgressBar progressBar = (ProgressBar) layout.getChildAt(0);
        TextView text = (TextView) layout.getChildAt(1);
        if (mLoadMoreStatus == LOAD_MORE_END) {
            progressBar.setVisibility(View.GONE);
            text.setText("没有更多数据");
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        text.setText("正在加载...");
        if (mLoadMoreStatus == LOAD_MORE_DEFAULT) {
            mLoadMoreStatus = LOAD_MORE_LOADING;
            Runnable request = new Runnable() {
                @Override
                public void run() {
                    if (mRequestLoadMoreListener != null) {
                        mRequestLoadMoreListener.onLoadMoreRequested();
                    }
                }
            };
            // Asked after the bind, since the listener changes the data.
            new Handler(Looper.getMainLooper()).post(request);
        }
    }

    // ---- expandable items ----

    /** Shows the sub-items of the expandable item at the position; returns how many rows were added. */
    public int expand(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        int count = 0;
        if (!expandable.isExpanded()) {
            List<T> rows = new ArrayList<>();
            addVisibleSubItems(expandable, rows);
            mData.addAll(position + 1, rows);
            expandable.setExpanded(true);
            count = rows.size();
            notifyItemChanged(position);
            if (count > 0) {
                notifyItemRangeInserted(position + 1, count);
            }
        }
        return count;
    }

    /** Hides the sub-items (and theirs) of the expandable item at the position; returns how many rows were removed. */
    public int collapse(int position) {
        T item = getItem(position);
        if (!(item instanceof IExpandable)) {
            return 0;
        }
        IExpandable expandable = (IExpandable) item;
        int count = 0;
        if (expandable.isExpanded()) {
            List<T> rows = new ArrayList<>();
            addVisibleSubItems(expandable, rows);
            count = rows.size();
            for (int i = 0; i < count; i++) {
                mData.remove(position + 1);
            }
            expandable.setExpanded(false);
            notifyItemChanged(position);
            if (count > 0) {
                notifyItemRangeRemoved(position + 1, count);
            }
        }
        return count;
    }

    /** Expands every expandable item in the data, down through all levels. */
    public void expandAll() {
        // The rows are rebuilt: each top item followed by all its descendants, in order.
        Set<Object> descendants = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (T item : mData) {
            if (item instanceof IExpandable) {
                collectDescendants((IExpandable) item, descendants);
            }
        }
        List<T> rows = new ArrayList<>();
        for (T item : mData) {
            if (descendants.contains(item)) {
                continue;
            }
            rows.add(item);
            if (item instanceof IExpandable) {
                expandTree((IExpandable) item);
                addVisibleSubItems((IExpandable) item, rows);
            }
        }
        mData.clear();
        mData.addAll(rows);
        notifyDataSetChanged();
    }

    private void collectDescendants(IExpandable expandable, Set<Object> out) {
        List<?> subItems = expandable.getSubItems();
        if (subItems == null) {
            return;
        }
        for (Object sub : subItems) {
            if (out.add(sub) && sub instanceof IExpandable) {
                collectDescendants((IExpandable) sub, out);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void expandTree(IExpandable expandable) {
        expandable.setExpanded(true);
        List<Object> subItems = expandable.getSubItems();
        if (subItems == null) {
            return;
        }
        for (Object sub : subItems) {
            if (sub instanceof IExpandable) {
                expandTree((IExpandable) sub);
            }
        }
    }

    /** Appends the item's sub-items, each followed by its own shown sub-items when it is expanded. */
    @SuppressWarnings("unchecked")
    private void addVisibleSubItems(IExpandable expandable, List<T> out) {
        List<T> subItems = expandable.getSubItems();
        if (subItems == null) {
            return;
        }
        for (T sub : subItems) {
            out.add(sub);
            if (sub instanceof IExpandable && ((IExpandable) sub).isExpanded()) {
                addVisibleSubItems((IExpandable) sub, out);
            }
        }
    }

    // ---- RecyclerView.Adapter ----

    @Override
    public int getItemCount() {
        if (getEmptyViewCount() == 1) {
            return 1;
        }
        return mData.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (getEmptyViewCount() == 1) {
            return EMPTY_VIEW;
        }
        if (position >= mData.size()) {
            return LOADING_VIEW;
        }
        return getDefItemViewType(position);
    }

    protected int getDefItemViewType(int position) {
        return 0;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        K holder;
        if (viewType == EMPTY_VIEW) {
            if (mEmptyLayout.getParent() instanceof ViewGroup) {
                ((ViewGroup) mEmptyLayout.getParent()).removeView(mEmptyLayout);
            }
            holder = createBaseViewHolder(mEmptyLayout);
        } else if (viewType == LOADING_VIEW) {
            holder = createBaseViewHolder(createLoadMoreView(mContext));
        } else {
            holder = onCreateDefViewHolder(parent, viewType);
            bindViewClickListener(holder);
        }
        holder.setAdapter(this);
        return holder;
    }

    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, mLayoutResId);
    }

    protected K createBaseViewHolder(ViewGroup parent, int layoutResId) {
        return createBaseViewHolder(mLayoutInflater.inflate(layoutResId, parent, false));
    }

    @SuppressWarnings("unchecked")
    protected K createBaseViewHolder(View view) {
        return (K) new BaseViewHolder(view);
    }

    /** Row clicks go to the item (long) click listener set at the time of the click, if any. */
    private void bindViewClickListener(final BaseViewHolder holder) {
        final View view = holder.itemView;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || mOnItemLongClickListener == null) {
                    return false;
                }
                return mOnItemLongClickListener.onItemLongClick(BaseQuickAdapter.this, v, position);
            }
        });
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int viewType = holder.getItemViewType();
        if (viewType == EMPTY_VIEW) {
            return;
        }
        if (viewType == LOADING_VIEW) {
            bindLoadMoreView(holder.itemView);
            return;
        }
        convert(holder, getItem(position));
    }
}
