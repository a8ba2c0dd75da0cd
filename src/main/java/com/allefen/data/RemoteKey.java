/*
 * Plain mutable holder for one remote key's name, display name, type, rank and position, filled
 * through its setters.
 */
package com.allefen.data;

public final class RemoteKey {

    private String name;
    private int type;
    private int rank;
    private int position;
    private String displayName;

    /**
     * Takes type before position, while the five-argument constructor takes position first; name
     * and display name stay null and rank stays 0 here.
     */
    public RemoteKey(int type , int position){
        setType(type);
        setPosition(position);
    }

    public RemoteKey(int position, int type, String name, String display, int rank){
        setPosition(position);
        setType(type);
        setName(name);
        setRank(rank);
        setDisplayName(display);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
