/*
 * Shows a fixed array of drawable resource ids as a list of images, one per row, each id set on
 * its holder's image view by position.
 */
package com.lorronor.restore.backuppro.a;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorronor.restore.backuppro.R;

public class SdImageAdapter extends RecyclerView.Adapter<SdImageAdapter.SdViewHolder> {

    private int[] imageIds;

    public SdImageAdapter(int[] imageIds) {
        // The array is kept as passed, not copied, so its length sets the row count and later
        // changes to it show on the next bind.
        this.imageIds = imageIds;
    }

    @Override
    public SdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sd_dialog, null);

        return new SdViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return imageIds.length;
    }

    @Override
    public void onBindViewHolder(SdViewHolder holder, int position) {
        holder.icon.setImageResource(imageIds[position]);
    }

    public class SdViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public SdViewHolder(View itemView) {
            super(itemView);

            icon = itemView.findViewById(R.id.image_sd);
        }
    }
}
