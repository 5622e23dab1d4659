/*
 * Binds FileItem rows for the list, grid and window layouts. Each row shows either an image
 * thumbnail or a font icon, and the adapter keeps a multi-select set. The list given to the
 * constructor is kept as visibleItems and is also handed to ArrayAdapter, while allItems is a copy
 * taken at construction. filter rebuilds visibleItems from that copy, and the count, lookups and
 * bulk methods all read visibleItems. checkedItems holds the selection and is changed by the row
 * listeners, filter, selectAll and deselectAll. viewHolders maps items to row holders so that bulk
 * selection can change check boxes directly.
 */
package net.zalvodex.easysmb.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.zalvodex.easysmb.R;
import net.zalvodex.easysmb.utils.TextProgressBar;
import net.zalvodex.easysmb.utils.PreferenceStore;
import net.zalvodex.icomoon.IcomoonButtonToggle;
import net.zalvodex.icomoon.IcomoonText;

public class FileListAdapter extends ArrayAdapter {

    private Context context;
    private int layoutResId;
    /**
     * The current selection. FileItem does not override equals, so contains and remove match only
     * the same instance.
     */
    private ArrayList<FileItem> checkedItems = new ArrayList<FileItem>();
    /**
     * Holds, for each item, the holder of the first row that displayed it. selectAll and
     * deselectAll use it to change check boxes without rebinding.
     */
    private HashMap<FileItem, ViewHolder> viewHolders = new HashMap<FileItem, ViewHolder>();
    /**
     * The same list object passed to the constructor. filter clears and refills it, which changes
     * the caller's list as well.
     */
    private ArrayList<FileItem> visibleItems = null;
    /**
     * A copy made at construction. Items added to the caller's list later are not in it, so filter
     * never shows them.
     */
    private ArrayList<FileItem> allItems = null;
    private net.zalvodex.easysmb.cache.ImageLoader thumbnailLoader;
    /**
     * Default thumbnail switch. getView may turn it on for a single row when that row's thumbnail
     * is already cached.
     */
    private boolean showThumbnails = true;

    /**
     * Delegates to getItemAt, so positions index visibleItems in the same way as getCount.
     */
    @Override
    public Object getItem(int position){
        return getItemAt(position);
    }

    public FileListAdapter(Context context, int layoutResId, ArrayList<FileItem> items, net.zalvodex.easysmb.cache.ImageLoader thumbnailLoader, boolean showThumbnails) {
        super(context, layoutResId, items);
        visibleItems = items;
        allItems = new ArrayList<FileItem>();
        allItems.addAll(visibleItems);
        this.layoutResId = layoutResId;
        this.checkedItems = new ArrayList<FileItem>();
        this.viewHolders = new HashMap<FileItem, ViewHolder>();
        this.context = context;
        this.thumbnailLoader = thumbnailLoader;
        this.showThumbnails = showThumbnails;
    }

    /**
     * One holder per inflated row, stored as the row's tag. It saves repeated findViewById calls
     * when the row is recycled.
     */
    static class ViewHolder {
        private IcomoonText icon;
        private ImageView image;
        private LinearLayout imageContainer;
        private TextView title;
        private TextView text;
        private TextProgressBar progress;
        private RelativeLayout checkContainer;
        private IcomoonButtonToggle checkbox;
        private float iconTextSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        FileItem item = getItemAt(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.icon = (IcomoonText) convertView.findViewById(R.id.icon);
            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.image_container);
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.progress = (TextProgressBar) convertView.findViewById(R.id.progress);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.checkContainer = (RelativeLayout) convertView.findViewById(R.id.ckb_select_container);
            holder.checkbox = (IcomoonButtonToggle) convertView.findViewById(R.id.ckb_select);
            // the layout's icon size, to which a row that showed a pinned entry returns
            holder.iconTextSize = holder.icon.getTextSize();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the container's tag is replaced on every bind with the path of the
        // item it now shows.
        holder.imageContainer.setTag(item.getPath());

        // Only the first holder seen for an item is recorded. A later bind of the same item to
        // another row does not replace it.
        if (viewHolders.get(item) == null) {
            viewHolders.put(item, holder);
        }

        // Reset each time, so a recycled row shows its second line again.
        holder.text.setVisibility(View.VISIBLE);

        // An SMB file whose thumbnail is already cached is always shown with its thumbnail
        boolean showThumbnails = this.showThumbnails;
        if (item.getType() == FileItem.TYPE_SMBFILE) {
            // The thumbnail cache is keyed by the item's path. A fresh FileCache is created for
            // each SMB row that is bound.
            net.zalvodex.easysmb.cache.FileCache cache = new net.zalvodex.easysmb.cache.FileCache(context);
            File thumbFile = cache.getFileForKey(item.getPath());

            if (thumbFile.exists()) {
                showThumbnails = true;
            }
        }
        // A thumbnail needs all three: the item is an image, the cfg_cache_thumbnails setting is
        // nonzero, and thumbnails are on for this row. A non-image never gets one.
        if (item.isImage() && PreferenceStore.getSettingInt("cfg_cache_thumbnails", context) != 0 && showThumbnails) {
            holder.icon.setVisibility(View.GONE);
            holder.imageContainer.setVisibility(View.VISIBLE);
            // Hands the loader the path and container and asks for a 100 by 100 image.
            thumbnailLoader.displayImage(item.getPath(), holder.imageContainer, 100, 100);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.imageContainer.setVisibility(View.GONE);
            String iconRes;
            String iconColor = "#8d8d8d";

            // An empty iconName means the icon is chosen from the mime type and the lowercased
            // extension. Directories then switch to the gold folder icon, and the parent entry
            // switches to the upload-folder glyph. The parent keeps the color chosen before, which
            // for a directory is the gold.
            if (item.getIconName().equals("")) {
                JsonObject icon = net.zalvodex.easysmb.utils.AppUtils.getIconForFile(item.getMimeType(), item.getExtension().toLowerCase());
                iconRes = icon.get("name").getAsString();
                iconColor = icon.get("color").getAsString();

                if (item.isDirectory()) {
                    iconRes = "icon_folder";
                    iconColor = "#DAA520";
                }

                if (item.isParent()) {
                    iconRes = "icon_folder_upload";
                }
            } else {
                iconRes = item.getIconName();
            }
            // Sets the glyph and its color. For a pinned row the text color is overwritten just
            // below.
            net.zalvodex.icomoon.IcomoonTextUtils.setTextFromResource(holder.icon, iconRes, iconColor, context);

            // Pinned rows draw the glyph in white on a circle, at 18sp with 10dp padding on every
            // side.
            if (item.isPinned()) {
                holder.icon.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_shape));
                holder.icon.setTextColor(ContextCompat.getColor(context, R.color.white_light));
                holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                int padding = (int)net.zalvodex.easysmb.utils.AppUtils.dpToPx(10, context);
                holder.icon.setPadding(padding, padding, padding, padding);
            } else {
                // A recycled row loses the pinned look; the color is set above for every row.
                holder.icon.setBackground(null);
                holder.icon.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.iconTextSize);
                holder.icon.setPadding(0, 0, 0, 0);
            }
        }

        String title = item.getName();

        // Long names are shortened in the grid, keeping the extension of files
        if (layoutResId == R.layout.grid_row_files) {
            // Grid titles longer than 22 characters are shortened. A 26-character file name
            // "abcdefghijklmnopqrstuv.jpg" becomes "abcdefghijklmno...jpg" plus the dot kept in
            // the last four characters, giving "abcdefghijklmno....jpg" at 22 characters. A long
            // directory name keeps its first 22 characters followed by "...".
            if (item.getName().length() > 22) {
                if (!item.isDirectory()) {
                    title = item.getName().substring(0, 15) + "..." + item.getName().substring(item.getName().length() - 4);
                } else {
                    title = item.getName().substring(0, 22) + "...";
                }
            }
        }

        holder.title.setText(title);

        // Files show their date and size: on one line with the size in parentheses in lists, and
        // with the size on a second line in the grid.
        if (!item.isDirectory()) {
            String text = net.zalvodex.easysmb.utils.AppUtils.formatDate(item.getModified(), false) + " (" + net.zalvodex.easysmb.utils.AppUtils.formatFileSize(item.getSize()) + ")";

            if (layoutResId == R.layout.grid_row_files) {
                text = net.zalvodex.easysmb.utils.AppUtils.formatDate(item.getModified(), true) + "\n" + net.zalvodex.easysmb.utils.AppUtils.formatFileSize(item.getSize());
            }

            holder.text.setText(text);
        } else {
            // A directory with no modified date shows no text.
            if (item.getModified() != null) {
                String text = net.zalvodex.easysmb.utils.AppUtils.formatDate(item.getModified(), false);
                if (layoutResId == R.layout.grid_row_files) {
                    text = net.zalvodex.easysmb.utils.AppUtils.formatDate(item.getModified(), true);
                }
                holder.text.setText(text);
            } else {
                holder.text.setText("");
            }
        }

        // The window layout gets no selection box, so its check views are left untouched.
        if (layoutResId != R.layout.list_row_files_window) {
            holder.checkbox.setTag(item);
            // Hidden first, so the parent row keeps the box's space but shows no box. Other rows
            // make it visible again below.
            holder.checkContainer.setVisibility(View.INVISIBLE);

            if (!item.isParent()) {
                // The box state comes from checkedItems on every bind, because a recycled box may
                // still show another item's state.
                if (checkedItems.contains(item)) {
                    holder.checkbox.setChecked(true);
                    holder.checkbox.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                } else {
                    holder.checkbox.setChecked(false);
                    holder.checkbox.setTextColor(ContextCompat.getColor(context, R.color.gray_medium));
                }
                holder.checkContainer.setVisibility(View.VISIBLE);

                // Tapping the container toggles the box, based on its state at the moment of the
                // tap. The item is read from the checkbox tag at click time, so the listener
                // always acts on the item that is bound now.
                holder.checkContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IcomoonButtonToggle ckbCheck = (IcomoonButtonToggle) v.findViewById(R.id.ckb_select);
                        FileItem item = (FileItem) ckbCheck.getTag();
                        if (!ckbCheck.isChecked()) {
                            if (!checkedItems.contains(item)) {
                                checkedItems.add(item);
                                ckbCheck.setChecked(true);
                                ckbCheck.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                            }
                        } else {
                            if (checkedItems.contains(item)) {
                                checkedItems.remove(item);
                                ckbCheck.setChecked(false);
                                ckbCheck.setTextColor(ContextCompat.getColor(context, R.color.gray_medium));
                            }
                        }
                    }
                });

                // Keeps checkedItems and the box color in step when the box itself changes. The
                // contains checks stop an item from being added twice when both listeners, or a
                // rebind, fire for it.
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        FileItem item = (FileItem) buttonView.getTag();
                        if (isChecked) {
                            if (!checkedItems.contains(item)) {
                                checkedItems.add(item);
                                buttonView.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                            }
                        } else {
                            if (checkedItems.contains(item)) {
                                checkedItems.remove(item);
                                buttonView.setTextColor(ContextCompat.getColor(context, R.color.gray_medium));
                            }
                        }
                    }
                });

            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    /**
     * Indexes visibleItems. A position outside the filtered list throws IndexOutOfBoundsException.
     */
    public FileItem getItemAt(int position) {
        return visibleItems.get(position);
    }

    /**
     * Ids are positions, so an item's id changes whenever filter changes the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches a lowercased substring of the name in the default locale. The query "Doc" becomes
     * "doc" and keeps "MyDocs.txt". An empty query restores every item from allItems.
     */
    public void filter(String query) {
        query = query.toLowerCase(Locale.getDefault());
        visibleItems.clear();
        if (query.length() == 0) {
            visibleItems.addAll(allItems);
        } else
        {
            for (FileItem item : allItems) {
                if (item.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                    visibleItems.add(item);
                } else {
                    // Items hidden by the filter are also removed from the selection, so bulk
                    // actions never reach rows that are not shown.
                    if (checkedItems.contains(item)) {
                        checkedItems.remove(item);
                    }
                }
            }
        }
        // Redraws the rows from the refilled visibleItems.
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return true;
    }

    /**
     * Every row is clickable, including the parent entry.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    /**
     * Returns a new list, so callers can change it without touching the selection. Parent entries
     * are left out.
     */
    public ArrayList<FileItem> getCheckedItems() {
        ArrayList<FileItem> items = new ArrayList<FileItem>();
        for (FileItem fileItem : checkedItems) {
            if (!fileItem.isParent()) {
                items.add(fileItem);
            }
        }
        return items;
    }

    /**
     * Replaces the selection with the visible non-parent items. Items hidden by a filter are not
     * selected.
     */
    public void selectAll() {
        checkedItems = new ArrayList<FileItem>();
        android.util.Log.i("delfiles", checkedItems.size() + " size checked items start selectall");
        android.util.Log.i("delfiles", visibleItems.size() + " size select all");
        for (int i = 0; i < visibleItems.size(); i++) {
            if (!visibleItems.get(i).isParent()) {
                // Boxes of rows with a recorded holder are ticked at once. The notify call below
                // rebinds the rest from checkedItems.
                if (viewHolders.get(visibleItems.get(i)) != null) {
                    viewHolders.get(visibleItems.get(i)).checkbox.setChecked(true);
                    viewHolders.get(visibleItems.get(i)).checkbox.setTextColor(ContextCompat.getColor(context, R.color.colorAccent));
                }

                if (!checkedItems.contains(visibleItems.get(i))) {
                    checkedItems.add(visibleItems.get(i));
                }
            }
        }
        android.util.Log.i("delfiles", checkedItems.size() + " size checked items end selectall");
        notifyDataSetChanged();
        android.util.Log.i("delfiles", checkedItems.size() + " size checked items after notify");
    }

    /**
     * Lists the paths of the visible image items in display order, so a filtered view gives only
     * the matching images.
     */
    public ArrayList<String> getImagePaths() {
        ArrayList<String> paths = new ArrayList<String>();
        for (int i = 0; i < visibleItems.size(); i++) {
            if (visibleItems.get(i).isImage()) {
                paths.add(visibleItems.get(i).getPath());
            }
        }

        return paths;
    }

    /**
     * Builds catalog entries for the visible audio items in display order. Only the item whose
     * path equals clickedPath gets true for the second argument.
     */
    public ArrayList<net.zalvodex.vaplayer.catalog.CatalogItem> getMediaItems(String clickedPath) {
        ArrayList<net.zalvodex.vaplayer.catalog.CatalogItem> items = new ArrayList<net.zalvodex.vaplayer.catalog.CatalogItem>();
        for (int i = 0; i < visibleItems.size(); i++) {
            FileItem item = visibleItems.get(i);
            if (item.isAudio()) {
                items.add(new net.zalvodex.vaplayer.catalog.CatalogItem(item.getPath(), item.getPath().equals(clickedPath), item.getSize(), item.getModified()));
            }
        }

        return items;
    }

    /**
     * Unticks the boxes of recorded holders and then empties the selection. Any other row shows
     * unticked the next time it is bound, because binding reads checkedItems.
     */
    public void deselectAll() {
        for (int i = 0; i < visibleItems.size(); i++) {
            if (viewHolders.get(visibleItems.get(i)) != null) {
                viewHolders.get(visibleItems.get(i)).checkbox.setChecked(false);
                viewHolders.get(visibleItems.get(i)).checkbox.setTextColor(ContextCompat.getColor(context, R.color.gray_medium));
            }
        }
        checkedItems = new ArrayList<FileItem>();
    }

    /**
     * The value is read in getView, so it takes effect only as rows are bound again.
     */
    public void setShowThumbnails(boolean showThumbnails) {
        this.showThumbnails = showThumbnails;
    }
}
