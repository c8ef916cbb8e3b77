/*
 * Keeps its own copy of the items, so later changes to the caller's list are not seen here. addAll
 * and setData change the copy and notify the list view. Item ids are just positions, so an item's
 * id changes when it moves.
 */
package it.tallarel.android.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BindableAdapter over a list of items. Rows are made from layoutRes unless newView is overridden.
 */
public abstract class BindableListAdapter<T> extends BindableAdapter<T> {
    private final int layoutRes;
    private final List<T> data;

    public BindableListAdapter(Context context, int layoutRes, List<T> items) {
        super(context);
        this.layoutRes = layoutRes;
        this.data = new ArrayList<>(items);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup container) {
        return inflater.inflate(layoutRes, container, false);
    }

    public void addAll(Collection<? extends T> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void setData(Collection<? extends T> items) {
        // clear does not notify; addAll then notifies once, so the list redraws a single time,
        // with the new items.
        data.clear();
        addAll(items);
    }
}
