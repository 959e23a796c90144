/*
 * Holds one category row's name, icon and clickable container. It collapses or restores the
 * container by changing only its width, using one LayoutParams object kept per holder.
 */
package tv.ip.my.fragments.channelFragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.ip.my.R;

public class ChannelCategoryViewHolder extends RecyclerView.ViewHolder
{
    final TextView name;
    final ImageView icon;
    final LinearLayout button;
    /**
     * Shared by hide and show. setLayoutParams is called again after each width change so the new
     * width is applied, and the height stays MATCH_PARENT.
     */
    final LinearLayout.LayoutParams params;

    public ChannelCategoryViewHolder(final View view)
    {
        super(view);

        name = (TextView) view.findViewById(R.id.category_name);
        icon = (ImageView) view.findViewById(R.id.category_icon);
        button = (LinearLayout) view.findViewById(R.id.category_button);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public void hide()
    {
        params.width = 0;

        button.setLayoutParams(params);
    }

    public void show()
    {
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

        button.setLayoutParams(params);
    }
}
