/*
 * Binds a list of ChannelCategory items to rows held by ChannelCategoryViewHolder, setting each
 * row's localized name, colour, icon and visibility. The selected category id is read from
 * AppController on every bind: a match gets the accent colour and an "_on" icon, and any other
 * category gets grey and "_off". Tapping the "more" row sends a local broadcast; tapping any other
 * row asks AppController to load that category's channels and then rebinds all rows.
 */
package tv.ip.my.fragments.channelFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.chatAttachments.ChannelCategory;

public class ChannelCategoryAdapter extends RecyclerView.Adapter
{
    private Context context;
    private List<ChannelCategory> categories;

    public ChannelCategoryAdapter(final Context context, final List<ChannelCategory> categories)
    {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        final View v = LayoutInflater.from(this.context).inflate(R.layout.channel_category_recycler_item, parent, false);
        return new ChannelCategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
    {
        final ChannelCategoryViewHolder viewHolder = (ChannelCategoryViewHolder) holder;
        final ChannelCategory category = categories.get(position);

        // Priority 0 hides a row even when it is primary. Visibility is set on every bind because
        // recycled holders would otherwise keep a previous row's width.
        if(category.isPrimary() && category.getPriority() != 0)
        {
            viewHolder.show();
        }
        else
        {
            viewHolder.hide();
        }

        viewHolder.name.setText(category.getLocalizedName(context));

        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The id "more", matched ignoring case so "More" also counts, opens the filter
                // screen through a local broadcast instead of selecting a category.
                if(category.getId().equalsIgnoreCase("more"))
                {
                    Intent intent = new Intent("OPEN_CHANNEL_CATEGORY_FILTER_ACTIVITY");

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                else
                {
                    AppController.getInstance().loadChannelListHome("", category.getId());

                    // Rebinds every row so each one re-reads the selected id from AppController
                    // and recolours itself.
                    notifyDataSetChanged();
                }
            }
        });

        if(category.getId().equalsIgnoreCase(AppController.getInstance().getSelectedChannelCategoryId()))
        {
            viewHolder.name.setTextColor(AppController.getColor(context, R.color.accentColor));

            if(category.getIconId() != null)
            {
                try
                {
                    // For icon id "news" this looks up ic_news_on. getIdentifier returns 0 when no
                    // such drawable exists, and getDrawable then throws
                    // Resources.NotFoundException, which the catch below handles.
                    int resourceId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_" + category.getIconId() + "_on", null, null);

                    viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
                }
                catch (Resources.NotFoundException e)
                {
                    viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.category_missing_icon));

                    // Clearing the primary flag makes the visibility check above hide this
                    // category on every later bind, not only on this one.
                    category.setPrimary(false);

                    viewHolder.hide();
                }
            }
        }
        else
        {
            viewHolder.name.setTextColor(AppController.getColor(context, R.color.grey));

            if(category.getIconId() != null)
            {
                try
                {
                    // Same lookup as the selected case, using the "_off" suffix.
                    int resourceId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/ic_" + category.getIconId() + "_off", null, null);

                    viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, resourceId));
                }
                catch (Resources.NotFoundException e)
                {
                    viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.category_missing_icon));

                    category.setPrimary(false);

                    viewHolder.hide();
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return categories.size();
    }
}
