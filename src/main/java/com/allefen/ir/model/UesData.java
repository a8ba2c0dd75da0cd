/*
 * Holds one IR code definition that Gson fills from the JSON keys named in the SerializedName
 * annotations, and turns it into a comma-separated frame string. getIrFrames chooses the toggle or
 * main frame by type, appends repeats, then changes spaces to commas. Frequency and main frame can
 * be replaced through setters; the other fields are fixed at construction.
 */
package com.allefen.ir.model;

import com.google.gson.annotations.SerializedName;

public final class UesData {

    /**
     * Gson matches these names exactly, so the JSON key must be upper-case UES.
     */
    @SerializedName("UES")
    private final int    ues;
    @SerializedName("type")
    private final String type;
    @SerializedName("frequency")
    private       String frequency;
    @SerializedName("repeatcount")
    private final int    repeatCount;
    @SerializedName("mainframe")
    private       String mainFrame;
    @SerializedName("repeatframe")
    private final String repeatFrame;
    @SerializedName("toggleframe1")
    private final String toggleFrame1;
    @SerializedName("toggleframe2")
    private final String toggleFrame2;
    @SerializedName("toogleframe3")
    private final String toggleFrame3;
    @SerializedName("toogleframe4")
    private final String toggleFrame4;
    @SerializedName("endframe")
    private final String endFrame;

    public UesData(int ues, String type, String frequency, int repeatCount, String mainFrame, String repeatFrame,
                   String toggleFrame1, String toggleFrame2, String toggleFrame3, String toggleFrame4, String endFrame) {
        this.ues = ues;
        this.type = type;
        this.frequency = frequency;
        this.repeatCount = repeatCount;
        this.mainFrame = mainFrame;
        this.repeatFrame = repeatFrame;
        this.toggleFrame1 = toggleFrame1;
        this.toggleFrame2 = toggleFrame2;
        this.toggleFrame3 = toggleFrame3;
        this.toggleFrame4 = toggleFrame4;
        this.endFrame = endFrame;
    }

    public int getUes() {
        return ues;
    }

    public String getType() {
        return type;
    }

    public String getFrequency() {
        return frequency;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public String getMainFrame() {
        return mainFrame;
    }

    // Builds a comma-separated frame list: the base frame followed by its repeats
    public String getIrFrames() {
        // The match ignores case, so "TOGGLE" also selects toggleFrame1; any other type, including
        // null, selects mainFrame.
        final String baseFrame = "Toggle".equalsIgnoreCase(type) ? toggleFrame1 : mainFrame;
        final String irFrames;
        if (repeatCount > 0) {
            final StringBuilder builder = new StringBuilder(baseFrame);
            // With a non-empty repeat frame, repeatCount copies follow the base: base "A B",
            // repeat "R", count 2 gives "A,B,R,R".
            if (repeatFrame.length() > 0) {
                for (int i = 0; i < repeatCount; i++) {
                    builder.append(",").append(repeatFrame);
                }
            } else {
                // Starting at 1 counts the base as one of the repeats: base "A B", count 3 gives
                // "A,B,A,B,A,B".
                for (int i = 1; i < repeatCount; i++) {
                    builder.append(",").append(baseFrame);
                }
            }
            // The replacement runs after joining, so spaces inside each frame also become
            // separators.
            irFrames = builder.toString().replace(' ', ',');
        } else
            irFrames = baseFrame.replace(' ', ',');

        return irFrames;
    }

    public String getRepeatFrame() {
        return repeatFrame;
    }

    public String getToggleFrame1() {
        return toggleFrame1;
    }

    public String getToggleFrame2() {
        return toggleFrame2;
    }

    public String getToggleFrame3() {
        return toggleFrame3;
    }

    public String getToggleFrame4() {
        return toggleFrame4;
    }

    public String getEndFrame() {
        return endFrame;
    }

    /**
     * Frequency and mainFrame are the only fields left non-final, so these setters can change them
     * after construction.
     */
    public void setFrequency(final String freq) {
        frequency = freq;
    }

    public void setMainFrame(final String mainFrame) {
        this.mainFrame = mainFrame;
    }
}
