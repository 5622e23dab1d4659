/*
 * Renders the settings list. Each SettingsItem becomes either a header row with only a title, or a
 * normal row with an icon, a title and a subtitle. A new row is inflated on every call, and
 * convertView is not reused. The icon is a drawable when SettingsItem marks it as an image, or a
 * font glyph otherwise. A glyph string may hold several names separated by "|", and the item's
 * selected index picks one of them.
 */
package net.zalvodex.easysmb.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zalvodex.easysmb.R;
import net.zalvodex.icomoon.IcomoonText;

public class SettingsAdapter extends ArrayAdapter<SettingsItem> {

    Context context;
    private List<Integer> disabledPositions = new ArrayList<Integer>();

    public SettingsAdapter(Context context, int layoutResourceId, List<SettingsItem> items) {
        super(context, layoutResourceId, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SettingsItem item = getItem(position);

        // Header and normal rows use different layouts, which is why a row cannot simply be reused
        // for another position.
        if(item.isHeader()) {
            row = inflater.inflate(R.layout.list_header_settings, parent, false);
            ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
        } else {
            row = inflater.inflate(R.layout.list_row_settings, parent, false);
            IcomoonText icon = (IcomoonText) row.findViewById(R.id.icon);
            ImageView image = (ImageView) row.findViewById(R.id.image);
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView text = (TextView) row.findViewById(R.id.text);
            // An empty icon name leaves the icon views as the layout defines them.
            if (!item.getIcon().equals("")) {
                if (item.isImageIcon()) {
                    icon.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    // getIdentifier looks up the drawable by name and returns 0 when no drawable
                    // of that name exists.
                    int iconResId = context.getResources().getIdentifier(item.getIcon(), "drawable", context.getPackageName());
                    image.setImageResource(iconResId);
                } else {
                    // Drops the alpha byte and formats six hex digits. A color of 0xFF8D8D8D
                    // becomes "#8D8D8D", the form the icon helper is given here.
                    String hex = String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(context, R.color.gray_medium));

                    // Several icons separated by "|" are picked by the selected index
                    String[] icons = item.getIcon().split("\\|");

                    if (icons.length >= 2) {
                        int selectedIndex = item.getSelectedIndex();
                        // An index past the last icon falls back to the second icon. With
                        // "icon_cross|icon_checkmark" and an index of 5, icons[1],
                        // "icon_checkmark", is shown.
                        if (selectedIndex > (icons.length - 1)) {
                            selectedIndex = 1;
                        }

                        String iconRes = icons[selectedIndex];
                        String iconColor = hex;

                        // Checkmark glyphs are drawn green and cross glyphs red. Any other glyph
                        // keeps the gray.
                        if (iconRes.equals("icon_checkmark")) {
                            iconColor = "#4f9f69";
                        }

                        if (iconRes.equals("icon_cross")) {
                            iconColor = "#b93b3b";
                        }

                        net.zalvodex.icomoon.IcomoonTextUtils.setTextFromResource(icon, iconRes, iconColor, context);
                    } else {
                        net.zalvodex.icomoon.IcomoonTextUtils.setTextFromResource(icon, item.getIcon(), hex, context);
                    }
                }
            }

            title.setText(item.getTitle());
            text.setText(item.getSubtitle());


        }
        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // A row is disabled only if its position is in disabledPositions, which starts empty.
        return !disabledPositions.contains(position);
    }
}
