/*
 * Plain holder for one row of the settings list: its kind, position, title, summary, key and an
 * optional extras bundle, set through constructors and setters.
 */
package com.allefen.settings.ui;

import android.os.Bundle;

/**
 * A data structure holding all of the elements that go into a single list item in the settings list
 */
public class SettingsItem {

    public enum ItemType {
        HEADER, CLICKABLE, TOGGLE, INFO, CUSTOM, NOTI_HEADER
    }

    /**
     * Stored as given; nothing here checks it against the list size.
     */
    private int position;
    private String title;
    private String summary;
    private Bundle extras;
    private String key;
    private ItemType itemType;

    /**
     * Leaves every field null, or zero for position, until setters fill them.
     */
    public SettingsItem() {

    }

    public SettingsItem(ItemType itemType, int position, String title, String summary, String key) {
        this.itemType = itemType;
        this.title = title;
        this.summary = summary;
        this.key = key;
        this.position = position;
    }

    /**
     * Only this constructor sets extras. There is no setter, so items built any other way return
     * null from getExtras.
     */
    public SettingsItem(ItemType itemType, int position, String title, String summary, String key, Bundle extras) {
        this.itemType = itemType;
        this.title = title;
        this.summary = summary;
        this.key = key;
        this.position = position;
        this.extras = extras;
    }

    public ItemType getItemType() {
        return this.itemType;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getKey() { return this.key; }

    public int getPosition() { return this.position; }

    public void setKey(String key) {  this.key = key; }

    public void setItemType(ItemType type) {  this.itemType = type; }

    public void setPosition(int position) {  this.position = position; }

    public void setTitle(String title) {  this.title = title; }

    public void setSummary(String summary) {  this.summary = summary; }

    public Bundle getExtras() { return extras; }
}
