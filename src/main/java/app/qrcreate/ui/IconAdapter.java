/*
 * Binds an array of drawable resource ids to a RecyclerView, one ImageView row per id, and passes
 * taps on a row's image to an optional listener together with that row's position. The array
 * length is the row count.
 */
package app.qrcreate.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import qr.create.R;

public class IconAdapter extends RecyclerView.Adapter<IconAdapter.IconViewHolder> {

    private int[] iconResIds;
    private OnItemClickListener clickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public IconAdapter(int[] iconResIds) {
        this.iconResIds = iconResIds;
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, final int position) {
        int resId = iconResIds[position];
        holder.iconView.setImageResource(resId);
        // The handler keeps the position from bind time, which with a fixed array is the index of
        // the drawable shown.
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read on each tap, not at bind time, so a listener set
                // after the rows are shown still gets clicks; with none set, taps do nothing.
                if (clickListener != null) {
                    clickListener.onItemClick(view, position);
                }
            }
        });
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_popup_icon, parent, false);
        return new IconViewHolder(view);
    }

    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return iconResIds.length;
    }

    public static class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;

        public IconViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.item_icon);
        }
    }
}
