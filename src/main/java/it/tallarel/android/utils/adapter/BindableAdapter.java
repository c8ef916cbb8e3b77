/*
 * getView reuses the row it is handed and calls newView only when that row is null. Either way,
 * bindView then fills the row with getItem(position). The inflater is made once, from the context
 * given to the constructor.
 */
package it.tallarel.android.utils.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that splits getView in two: newView makes a row, bindView fills it with its item.
 * Rows are reused, so bindView must set every part of the row.
 */
public abstract class BindableAdapter<T> extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;

    public BindableAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public abstract T getItem(int position);

    public abstract View newView(LayoutInflater inflater, int position, ViewGroup container);

    public abstract void bindView(T item, int position, View view);

    @Override
    public View getView(int position, View view, ViewGroup container) {
        if (view == null) {
            view = newView(inflater, position, container);
        }
        // Runs on every call, for new and reused rows alike, so a reused row is always refilled.
        bindView(getItem(position), position, view);
        return view;
    }
}
