/*
 * A RecyclerView adapter that draws each AppManagerItem with its name, package, icon, a colored
 * status and an action label chosen by its type. It keeps its own item list, which setItems
 * replaces all at once. A Play Store flag decides whether the action label shows and whether a tap
 * reaches the listener.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bellalia.mdmlauncher.R;

import java.util.ArrayList;
import java.util.List;

public class AppsManagerAdapter extends RecyclerView.Adapter<AppsManagerAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(AppManagerItem item);
    }

    private final List<AppManagerItem> items = new ArrayList<>();
    private final Context context;
    private final OnItemClickListener listener;
    /**
     * Read only while binding. Changing it does not refresh rows that are already shown.
     */
    private boolean playStoreAvailable;

    public AppsManagerAdapter(Context context, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPlayStoreAvailable(boolean available) {
        this.playStoreAvailable = available;
    }

    /**
     * Copies the entries into the adapter's own list and redraws every row, so later changes to
     * the caller's list do not touch the adapter.
     */
    public void setItems(List<AppManagerItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_manager_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppManagerItem item = items.get(position);

        holder.appName.setText(item.getAppName());
        holder.packageName.setText(item.getPackageName());

        // A null icon, as AVAILABLE items have, falls back to the platform's default app icon.
        if (item.getIcon() != null) {
            holder.appIcon.setImageDrawable(item.getIcon());
        } else {
            holder.appIcon.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // Each branch sets the status text, color, action text, visibility and alpha, so a
        // recycled holder never keeps values from its previous row.
        switch (item.getType()) {
            case INSTALLED_ALLOWED:
                holder.status.setText(R.string.apps_manager_allowed);
                holder.status.setTextColor(0xFF4CAF50);
                holder.action.setText(R.string.apps_manager_view_in_store);
                holder.action.setVisibility(playStoreAvailable ? View.VISIBLE : View.GONE);
                holder.appIcon.setAlpha(1.0f);
                break;

            case INSTALLED_BLOCKED:
                holder.status.setText(R.string.apps_manager_blocked);
                holder.status.setTextColor(0xFFFF5252);
                holder.action.setText(R.string.apps_manager_view_in_store);
                holder.action.setVisibility(playStoreAvailable ? View.VISIBLE : View.GONE);
                holder.appIcon.setAlpha(0.5f);
                break;

            case AVAILABLE:
                holder.status.setText(R.string.apps_manager_not_installed);
                holder.status.setTextColor(0xFF64B5F6);
                holder.action.setText(R.string.apps_manager_install_from_store);
                holder.action.setVisibility(playStoreAvailable ? View.VISIBLE : View.GONE);
                holder.appIcon.setAlpha(0.7f);
                break;
        }

        // The flag is captured at bind time. When the store is unavailable the row is disabled and
        // taps are ignored, but the row stays focusable.
        boolean clickable = playStoreAvailable;
        holder.itemView.setEnabled(clickable);
        holder.itemView.setFocusable(true);
        holder.itemView.setOnClickListener(v -> {
            if (clickable && listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the view
     * tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView packageName;
        TextView status;
        TextView action;

        ViewHolder(View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appManagerIcon);
            appName = itemView.findViewById(R.id.appManagerName);
            packageName = itemView.findViewById(R.id.appManagerPkg);
            status = itemView.findViewById(R.id.appManagerStatus);
            action = itemView.findViewById(R.id.appManagerAction);
        }
    }
}
