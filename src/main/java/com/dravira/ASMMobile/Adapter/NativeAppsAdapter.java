/*
 * Feeds a RecyclerView with rows of native apps. The adapter keeps its own list, which the
 * constructor fills or resetItems replaces whole, and each bound row shows the name, version and
 * description from that list. A click on a row goes to the one listener set through
 * setOnItemClickListener, together with the row's current adapter position, so the caller can map
 * it back to an app with getItem.
 */
package com.dravira.ASMMobile.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravira.ASMMobile.Model.NativeAppObject;
import com.dravira.ASMMobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a site's native apps: name, version and description.
 */
public class NativeAppsAdapter extends RecyclerView.Adapter<NativeAppsAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    /**
     * The adapter's own list: the constructor and resetItems add the caller's elements into it, so
     * later changes to the caller's list do not show until resetItems is called again.
     */
    private final List<NativeAppObject> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    /**
     * items may be null for none.
     */
    public NativeAppsAdapter(Context context, List<NativeAppObject> items) {
        this.context = context;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    /**
     * Clears before adding, so the list is replaced rather than appended to, and
     * notifyDataSetChanged then redraws every row. Unlike the constructor's argument, list cannot
     * be null, because addAll(null) throws.
     */
    public void resetItems(List<NativeAppObject> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    public NativeAppObject getItem(int position) {
        return items.get(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_native_app, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        NativeAppObject app = items.get(position);
        holder.tv_app_name.setText(app.getAppName());
        holder.tv_app_version.setText(app.getVersion());
        holder.tv_app_description.setText(app.getDescription());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read at click time instead of using the bound position. If
                    // the row has left the adapter, it is NO_POSITION (-1).
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_app_name;
        final TextView tv_app_version;
        final TextView tv_app_description;

        ViewHolder(View itemView) {
            super(itemView);
            tv_app_name = itemView.findViewById(R.id.tv_app_name);
            tv_app_version = itemView.findViewById(R.id.tv_app_version);
            tv_app_description = itemView.findViewById(R.id.tv_app_description);
        }
    }
}
