/*
 * Holds the views of one category row plus one reusable LinearLayout.LayoutParams, so the adapter
 * can hide a row by setting its button's width to zero or show it again at wrap-content width.
 */
package app.channel.category;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tv.ip.mano.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout buttonView;
    public final ImageView iconView;
    /**
     * Owned by this holder and applied to buttonView. Its height stays MATCH_PARENT while its
     * width switches between WRAP_CONTENT and 0, so a recycled holder keeps whatever width it last
     * had.
     */
    public final LinearLayout.LayoutParams layoutParams;
    public final TextView nameView;

    public CategoryViewHolder(View view) {
        super(view);
        this.nameView = (TextView) view.findViewById(R.id.category_name);
        this.iconView = (ImageView) view.findViewById(R.id.category_icon);
        this.buttonView = (LinearLayout) view.findViewById(R.id.category_button);
        this.layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void collapse() {
        this.layoutParams.width = 0;
        this.buttonView.setLayoutParams(this.layoutParams);
    }
}
