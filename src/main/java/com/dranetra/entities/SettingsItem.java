/*
 * Pairs an integer icon id with a menu item title; getIcon and setIcon read and write iconId, and
 * getTitle and setTitle the title.
 */
package com.dranetra.entities;

public class SettingsItem {

    // members
    private int iconId;
    private String menuItemTitle;


    public SettingsItem(int iconId, String menuItemTitle) {

        this.iconId = iconId;
        this.menuItemTitle = menuItemTitle;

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

}
