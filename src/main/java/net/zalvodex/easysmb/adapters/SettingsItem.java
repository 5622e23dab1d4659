/*
 * Holds one settings row for SettingsAdapter. Only selectedIndex can change after construction, so
 * a caller can switch which of the "|"-separated icons is shown.
 */
package net.zalvodex.easysmb.adapters;

public class SettingsItem {
    private boolean header;
    private String title;
    private String subtitle;
    private String icon;
    /**
     * Picks one name from an icon string that contains "|". SettingsAdapter falls back to 1 when
     * the index is too large.
     */
    private int selectedIndex;
    private int id;
    private boolean imageIcon = false;
    private boolean clickable;

    public SettingsItem(int id, String icon, boolean header, String title, String subtitle, boolean clickable, int selectedIndex) {
        this.header = header;
        this.title = title;
        this.subtitle = subtitle;
        this.clickable = clickable;
        this.selectedIndex = selectedIndex;
        this.id = id;
        this.icon = icon;
        this.imageIcon = false;
        // Names that start with "icon_" are font glyphs. Any other name, including "", is treated
        // as a drawable name.
        if (!this.icon.startsWith("icon_")) {
            this.imageIcon = true;
        }
    }

    public int getId() {
        return id;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isImageIcon() {
        return imageIcon;
    }

    public boolean isClickable() {
        return clickable;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * The new index takes effect when SettingsAdapter binds the row again.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
