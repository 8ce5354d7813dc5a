/*
 * Parcelable pair of a response code and its header map with no setters, passed to a listener's
 * response-code callback across the binder.
 */
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * 返回码和返回头的跨进程载体.
 */
public class ParcelableHeader implements Parcelable {

    private int responseCode;
    /**
     * Held as given; getHeader returns this same map, not a copy.
     */
    private Map<String, List<String>> header;

    public ParcelableHeader(int responseCode, Map<String, List<String>> header) {
        this.responseCode = responseCode;
        this.header = header;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(responseCode);
        // The map is written after the code, and CREATOR reads the code first, then rebuilds the
        // map as a HashMap with this class's loader.
        dest.writeMap(header);
    }

    public static final Parcelable.Creator<ParcelableHeader> CREATOR = new Parcelable.Creator<ParcelableHeader>() {
        @SuppressWarnings("unchecked")
        public ParcelableHeader createFromParcel(Parcel source) {
            return new ParcelableHeader(source.readInt(), source.readHashMap(ParcelableHeader.class.getClassLoader()));
        }

        public ParcelableHeader[] newArray(int size) {
            return new ParcelableHeader[size];
        }
    };
}
