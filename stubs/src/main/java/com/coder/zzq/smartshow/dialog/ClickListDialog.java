// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. A list of items; a click reaches OnItemClickListener with the
// position and the item, and the dialog stays open until dismiss() is called.
package com.coder.zzq.smartshow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ClickListDialog extends SmartDialog<ClickListDialog> {
    public interface OnItemClickListener {
        void onItemClick(ClickListDialog dialog, int position, Object data);
    }

    private boolean mItemCenter;
    private String[] mItems = new String[0];
    private OnItemClickListener mItemClickListener;

    public ClickListDialog itemCenter(boolean center) {
        mItemCenter = center;
        return this;
    }

    public ClickListDialog items(String[] items) {
        mItems = items != null ? items : new String[0];
        return this;
    }

    public ClickListDialog itemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
        return this;
    }

    @Override
    protected void build(Activity activity, AlertDialog.Builder builder) {
        final int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        final String[] items = mItems;
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView text = convertView instanceof TextView
                        ? (TextView) convertView : new TextView(parent.getContext());
                text.setPadding(pad, pad, pad, pad);
                text.setTextSize(16);
                text.setGravity(mItemCenter ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
                text.setText(getItem(position));
                return text;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(ClickListDialog.this, position, items[position]);
                }
            }
        });
        builder.setView(list);
    }
}
