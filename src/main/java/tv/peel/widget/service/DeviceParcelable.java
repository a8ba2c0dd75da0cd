/*
 * Packs one device's id, type and brand into a Parcel for passing across process or component
 * boundaries, and rebuilds it through CREATOR. Only the id can be read back through a getter.
 */
package tv.peel.widget.service;

import android.os.Parcel;
import android.os.Parcelable;

/** A device as the widget service hands it on: its id, type and brand. */
public class DeviceParcelable implements Parcelable {
    private final String id;
    private final int type;
    private final String brand;

    public DeviceParcelable(String id, int type, String brand) {
        this.id = id;
        this.type = type;
        this.brand = brand;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(id);
        p.writeInt(type);
        p.writeString(brand);
    }

    public static final Creator<DeviceParcelable> CREATOR = new Creator<DeviceParcelable>() {
        @Override
        public DeviceParcelable createFromParcel(Parcel p) {
            // Java evaluates these arguments left to right, so the reads happen in the same order
            // as the writes in writeToParcel: id, type, brand. Reordering either side would mix up
            // the fields.
            return new DeviceParcelable(p.readString(), p.readInt(), p.readString());
        }

        @Override
        public DeviceParcelable[] newArray(int size) {
            return new DeviceParcelable[size];
        }
    };
}
