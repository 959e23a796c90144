/*
 * Lets the user choose one category, either to hand back to the calling screen (pick mode, turned
 * on by the "ACTION_CHOSE" extra) or to set the controller's category filter. onCreate copies the
 * controller's categories, drops the custom and system ones and the one keyed "more", sorts the
 * rest, and marks the starting choice with each entry's locked flag. The list click handler moves
 * that mark to the tapped row and shows the first menu item only while the choice differs from the
 * starting one. Confirming either returns the key as the "CATEGORY" extra or calls
 * setCategoryFilter. CategoryAdapter reads the same shared list, so the locked flag alone decides
 * which row is drawn as selected.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.ui.listeners.BaseActivity;
import app.call.audio.AppController;
import app.chat.attachment.AttachmentCategory;

import tv.ip.mano.R;

public class MyChannelCategoryFilterActivity extends BaseActivity {

    public Toolbar toolbar;
    public ListView listView;
    public CategoryAdapter adapter;
    /**
     * Working copy of the controller's categories, shared with the adapter; the locked flag on its
     * entries is the single-selection marker.
     */
    public List<AttachmentCategory> categories = new ArrayList<>();
    public Menu optionsMenu;

    /**
     * Key of the currently marked entry; null until something is marked.
     */
    public String selectedCategory = null;
    /**
     * Set only in pick mode, to the requested key if it matched an entry; the click handler
     * compares against it to decide whether the choice changed.
     */
    public String initialCategory = null;
    public boolean pickMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_category_filter);

        String toolbarTitle = getString(R.string.all_categories);

        String requestedCategory = null;
        final Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            pickMode = extras.getBoolean("ACTION_CHOSE", false);
            requestedCategory = extras.getString("CATEGORY", null);
            if (pickMode) {
                toolbarTitle = getString(R.string.select_category);
            }
        }

        toolbar = this.findViewById(R.id.app_bar);


        if (toolbar != null) {
            toolbar.setTitle(toolbarTitle);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }


        categories.addAll(controller.getCategories());

        Iterator<AttachmentCategory> iterator = categories.iterator();
        while (iterator.hasNext()) {
            AttachmentCategory c = iterator.next();
            // Drops entries that are custom, system or keyed "more" (any letter case); the
            // iterator's remove is used so the list can shrink safely during the loop.
            if (c.custom == true || c.system == true || c.key.equalsIgnoreCase("more")) {
                iterator.remove();
            }
        }

        // Order comes from AttachmentCategory's own compareTo.
        Collections.sort(categories);

        if (pickMode) {

            // Pick mode also drops whatever entry sorts first; the size check keeps an empty list
            // from throwing.
            if (categories.size() > 0) {
                categories.remove(0);
            }

            // Clears every mark, then marks the entry whose key equals the requested one ignoring
            // case; if none matches, nothing is marked and initialCategory stays null.
            for (int i = 0; i < categories.size(); i++) {
                AttachmentCategory category = categories.get(i);
                category.locked = false;
                if (requestedCategory != null && requestedCategory.equalsIgnoreCase(category.key)) {
                    category.locked = true;
                    initialCategory = selectedCategory = category.key;
                }
            }
        } else {

            // Outside pick mode the starting mark is the controller's current filter; a null
            // filter leaves every row unmarked.
            selectedCategory = controller.categoryFilter;
            for (AttachmentCategory category : categories) {
                if (selectedCategory != null && selectedCategory.equalsIgnoreCase(category.key)) {
                    category.locked = true;
                } else {
                    category.locked = false;
                }
            }
        }

        listView = this.findViewById(R.id.listView);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                // Clearing every mark first keeps at most one row selected.
                Iterator<AttachmentCategory> iterator = categories.iterator();
                while (iterator.hasNext()) {
                    AttachmentCategory category = iterator.next();
                    category.locked = false;
                }

                // Every entry was just cleared, so !locked is true and true == true stores true;
                // the tapped row always ends up marked.
                adapter.getItem(position).locked = true == !adapter.getItem(position).locked;
                selectedCategory = adapter.getItem(position).key;

                if (pickMode) {
                    // Pick mode compares case-sensitively with the starting key, e.g. start "news"
                    // and tap "news" hides the item, tap any other row shows it; this relies on
                    // optionsMenu having been set by onCreateOptionsMenu.
                    if (initialCategory == null || !initialCategory.equals(selectedCategory)) {
                        optionsMenu.getItem(0).setVisible(true);
                    } else {
                        optionsMenu.getItem(0).setVisible(false);
                    }
                } else {
                    // Outside pick mode the comparison with the current filter ignores case, and a
                    // null filter always shows the item.
                    if (controller.categoryFilter == null || !selectedCategory.equalsIgnoreCase(controller.categoryFilter)) {
                        optionsMenu.getItem(0).setVisible(true);
                    } else {
                        optionsMenu.getItem(0).setVisible(false);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.channel_category_filter_menu, menu);

        // Kept so the click handler can toggle the first item; it starts hidden until the choice
        // changes.
        optionsMenu = menu;
        menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Finishing here without setResult leaves the default cancelled result, so the caller gets
        // no category.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_confirm) {

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);

            // In pick mode the key is added only when something is marked; otherwise the choice is
            // written straight to the controller.
            if (pickMode) {
                if (selectedCategory != null) {
                    returnIntent.putExtra("CATEGORY", selectedCategory);
                }
            } else {
                controller.setCategoryFilter(selectedCategory);
            }

            finish();

            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public AttachmentCategory getItem(int location) {
            // An empty list yields null, and getView then returns convertView unchanged.
            if (location <= categories.size() && categories.size() != 0) {
                return categories.get(location);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            AttachmentCategory item = getItem(position);
            if (item == null)
                return convertView;

            CategoryViewHolder viewHolder;

            // Rows are inflated once and their child views cached in a CategoryViewHolder tag, so
            // recycled rows skip findViewById.
            if (convertView == null) {

                LayoutInflater infalInflater = (LayoutInflater) MyChannelCategoryFilterActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.channel_category_filter_row, parent, false);

                viewHolder = new CategoryViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.img_select);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CategoryViewHolder) convertView.getTag();
            }


            viewHolder.nameView.setText(item.getLocalizedName(MyChannelCategoryFilterActivity.this));
            // The marked row shows the check icon in the main color; others hide the icon as
            // INVISIBLE, which keeps its space so names stay aligned.
            if (item.locked) {

                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                viewHolder.nameView.setTextColor(AppController.getColor(MyChannelCategoryFilterActivity.this,
                        R.color.mainColor));

            } else {
                viewHolder.checkIcon.setVisibility(View.INVISIBLE);
                viewHolder.nameView.setTextColor(AppController.getColor(MyChannelCategoryFilterActivity.this,
                        R.color.textColor));
            }

            return convertView;
        }
    }

    public static class CategoryViewHolder {
        public TextView nameView;
        public ImageView checkIcon;
    }
}
