/*
 * A dialog listing options whose rows depend on the user's pay state. At construction it loads
 * either the paid or the full set of labels and icons from resources and records the matching
 * option ids. The adapter renders those rows once the list view is inflated. A tap is turned from
 * a row position into an option id through optionIds and passed to the listener, so callers see
 * stable ids rather than positions.
 */
package com.dalsatro.remotecamera.camera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsatro.remotecamera.CameraApp;
import com.dalsatro.remotecamera.R;
import com.dalsatro.remotecamera.camera.CameraActivityBase.PayState;

import java.util.ArrayList;

public class OptionListPopup extends DialogPopup implements AdapterView.OnItemClickListener {

    /**
     * Option ids by row position for the full list, where position and id are equal.
     */
    public static final int[] ALL_OPTIONS = {0, 1, 2, 3, 4, 5};
    /**
     * The paid list has no id 2, so from its third row on the position and the id differ by one.
     */
    public static final int[] PAYED_OPTIONS = {0, 1, 3, 4, 5};

    /**
     * Picked once in the constructor and must have one id per loaded label, in the same order.
     */
    private int[] optionIds;

    private ArrayList<OptionItem> items = new ArrayList<OptionItem>();

    private ListView listView;
    private OptionAdapter adapter = new OptionAdapter();
    private OnOptionListItemClickListener clickListener;

    public OptionListPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The rows are built in the constructor, before inflation, so they already exist when
        // onFinishInflate attaches the adapter.
        invalidateParent();
    }

    private void invalidateParent() {
        PayState payState = CameraApp.getPayState(getContext());
        String[] texts;
        TypedArray icons;

        Resources res = getContext().getResources();
        if (payState == PayState.PAYSTATE_DONE) {
            // Setup the Payed List
            texts = res.getStringArray(R.array.option_list_payed);
            // Each label array is paired with its own icon array; the icon array needs at least as
            // many entries as there are labels.
            icons = res.obtainTypedArray(R.array.option_list_icons_payed);
            optionIds = PAYED_OPTIONS;
        } else {
            // Setup the All Options List
            texts = res.getStringArray(R.array.option_list);
            icons = res.obtainTypedArray(R.array.option_list_icons);
            optionIds = ALL_OPTIONS;
        }

        int i = 0;
        for (String text : texts) {
            items.add(new OptionItem(text, icons.getDrawable(i)));
            i++;
        }
        // The typed array is recycled only after every drawable has been read from it.
        icons.recycle();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listView = (ListView) findViewById(R.id.settingList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (clickListener != null) {
            // For example, a paid user tapping the third row (position 2) sends id 3, not 2.
            clickListener.onOptionSelected(optionIds[position]);
        }
    }

    public void setOnOptionListItemClickListener(OnOptionListItemClickListener listener) {
        clickListener = listener;
    }

    // The interface for the listener to be called if any item in list is clicked.
    public interface OnOptionListItemClickListener {
        public void onOptionSelected(int id);
    }

    private static class OptionItem {
        String text;
        Drawable icon;

        OptionItem(String text, Drawable icon) {
            this.text = text;
            this.icon = icon;
        }
    }

    private class OptionAdapter extends BaseAdapter implements ListAdapter {

        LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            return position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0; clicks go by position and the optionIds table instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // The view holder pattern: a new row is inflated once and its child views are cached
            // in the tag, and a recycled row reuses them without another lookup.
            if (convertView == null) {
                // The row is inflated without a parent, so layout params from the row's root are
                // not applied.
                convertView = inflater.inflate(R.layout.option_list_item, null);
                h = new ViewHolder();
                h.textView = (TextView) convertView.findViewById(R.id.textView);
                h.iconView = (ImageView) convertView.findViewById(R.id.iconView);
                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }
            OptionItem item = items.get(position);
            h.textView.setText(item.text);
            h.iconView.setImageDrawable(item.icon);
            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            ImageView iconView;
        }

    }

}
