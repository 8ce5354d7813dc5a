/*
 * Wraps an arbitrary caller context so it can ride inside events across a binder, using Parcel's
 * generic value encoding.
 */
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 调用方上下文对象的跨进程载体.
 */
public class ParcelableObject implements Parcelable {

    private Object object;

    public ParcelableObject(Object object) {
        this.object = object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue only handles types Parcel knows, such as strings, boxed primitives,
        // Parcelable and Serializable; any other object makes it throw at write time.
        dest.writeValue(object);
    }

    public static final Parcelable.Creator<ParcelableObject> CREATOR = new Parcelable.Creator<ParcelableObject>() {
        public ParcelableObject createFromParcel(Parcel source) {
            return new ParcelableObject(source.readValue(ParcelableObject.class.getClassLoader()));
        }

        public ParcelableObject[] newArray(int size) {
            return new ParcelableObject[size];
        }
    };
}
