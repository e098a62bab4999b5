/*
 * Describes one menu entry: either an item with an icon id and a title, or a titled group header.
 */
package com.dranetra.entities;

public class DrawerMenuItem {
    private int iconId;

    private String menuItemTitle;

    private boolean isGroupHeader = false;

    public DrawerMenuItem(int iconId, String menuItemTitle) {
        this.iconId = iconId;
        this.menuItemTitle = menuItemTitle;
    }

    /**
     * Header entries get icon id -1 and set isGroupHeader, which stays false for entries made with
     * the other constructor.
     */
    public DrawerMenuItem(String menuItemTitle) {
        this(-1, menuItemTitle);
        isGroupHeader = true;
    }

    public int getIcon() {
        return iconId;
    }

    public void setIcon(int iconId) {
        this.iconId = iconId;
    }

    public String getTitle() {
        return menuItemTitle;
    }

    public void setTitle(String menuItemTitle) {
        this.menuItemTitle = menuItemTitle;
    }

    public boolean getIsGroupHeader() {
        return isGroupHeader;
    }

}
