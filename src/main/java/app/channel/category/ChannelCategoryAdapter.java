/*
 * Binds a list of AttachmentCategory items to category buttons in a RecyclerView. Each bind hides
 * the row when the category is not visible or has sortOrder 0, sets the name, colors it by whether
 * its key matches AppController.instance.category, picks an _on or _off icon, and installs a click
 * listener. A click on the "more" key sends a local broadcast to open the filter screen. Any other
 * key is stored as the current category, that category's channel list is requested, and every row
 * is rebound so the highlight moves.
 */
package app.channel.category;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.call.audio.AppController;
import app.chat.attachment.AttachmentCategory;
import tv.ip.mano.R;

public class ChannelCategoryAdapter extends RecyclerView.Adapter {
    public List<AttachmentCategory> categories;
    public Context context;

    public ChannelCategoryAdapter(Context context2, List<AttachmentCategory> list) {
        this.context = context2;
        this.categories = list;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        CategoryViewHolder categoryViewHolder = (CategoryViewHolder) viewHolder;
        final AttachmentCategory attachmentCategory = this.categories.get(i);
        // A sortOrder of 0 hides the row just as visible == false does. The else branch must
        // restore the width because holders are recycled and may still carry width 0 from an
        // earlier item.
        if (!attachmentCategory.visible || attachmentCategory.sortOrder == 0) {
            categoryViewHolder.collapse();
        } else {
            categoryViewHolder.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            categoryViewHolder.buttonView.setLayoutParams(categoryViewHolder.layoutParams);
        }
        categoryViewHolder.nameView.setText(attachmentCategory.getLocalizedName(this.context));
        categoryViewHolder.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison ignores case, so "More" or "MORE" also opens the filter screen
                // instead of selecting a category.
                if (attachmentCategory.key.equalsIgnoreCase("more")) {
                    Intent intent = new Intent("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY");
                    LocalBroadcastManager.getInstance(ChannelCategoryAdapter.this.context).sendBroadcast(intent);
                    return;
                }
                AppController appController = AppController.instance;
                String key = attachmentCategory.key;
                appController.setCategory(key);
                appController.requestChannelList("", key);
                // Rebinding every row recolors both the previously selected category and the new
                // one.
                ChannelCategoryAdapter.this.notifyDataSetChanged();
            }
        });
        if (attachmentCategory.key.equalsIgnoreCase(AppController.instance.category)) {
            categoryViewHolder.nameView.setTextColor(AppController.getColor(this.context, R.color.accentColor));
            // Without a type no icon is set, so a recycled holder keeps the icon it showed last.
            if (attachmentCategory.type == null) {
                return;
            }
            try {
                // The name is built as package:drawable/ic_<type>_on. getIdentifier returns 0 when
                // no such drawable exists, and loading id 0 throws Resources.NotFoundException,
                // which leads to the fallback below.
                categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(this.context, this.context.getResources().getIdentifier(this.context.getPackageName() + ":drawable/ic_" + attachmentCategory.type + "_on", (String) null, (String) null)));
            } catch (Resources.NotFoundException unused2) {
                categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.category_missing_icon));
                // Marking the category invisible makes every later bind of it collapse the row
                // through the check at the top.
                attachmentCategory.visible = false;
                categoryViewHolder.collapse();
            }
        } else {
            categoryViewHolder.nameView.setTextColor(AppController.getColor(this.context, R.color.grey));
            if (attachmentCategory.type == null) {
                return;
            }
            try {
                categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(this.context, this.context.getResources().getIdentifier(this.context.getPackageName() + ":drawable/ic_" + attachmentCategory.type + "_off", (String) null, (String) null)));
            } catch (Resources.NotFoundException unused3) {
                categoryViewHolder.iconView.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.category_missing_icon));
                attachmentCategory.visible = false;
                categoryViewHolder.collapse();
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CategoryViewHolder(LayoutInflater.from(this.context).inflate(R.layout.channel_category_recycler_item, viewGroup, false));
    }
}
