/*
 * Holds one titled group of RemoteKey items with a numeric order and a group number; the item list
 * is stored by reference, not copied.
 */
package com.allefen.data;

import java.util.List;

/**
 * A group of items that has an order and a title.
 */
public class ItemGroup implements Comparable {

    private String title;
    private List<RemoteKey> items;
    private int order;
    private int group;

    @Override
    public int compareTo(Object another) {
        return compareItems((ItemGroup) another);
    }

    /**
     * Every pair compares equal, so sorting ItemGroups with Collections.sort, which is stable,
     * keeps their existing order and ignores order and group.
     */
    public int compareItems(ItemGroup another) {
        return 0;
    }

    public ItemGroup(int order, int group,  String title, List<RemoteKey> items){
        setOrder(order);
        this.group = group;
        setTitle(title);
        setItems(items);
    }

    /**
     * This constructor leaves order at 0.
     */
    public ItemGroup(String title, int group, List<RemoteKey> items){
        setTitle(title);
        this.group = group;
        setItems(items);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the same list as getItems.
     */
    public List<RemoteKey> getAllItems() {
        return getItems();
    }

    public void setItemList(List<RemoteKey> items){
        setItems(items);
    }

    public List<RemoteKey> getItems() {
        return items;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setItems(List<RemoteKey> items) {
        this.items = items;
    }
}
