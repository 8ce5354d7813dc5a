/*
 * Mutable progress event that is built empty, filled through setters, then parcelled to cross a
 * binder. Unlike the finish event, the context is written first here, so writeToParcel and CREATOR
 * each follow context, index, size, total, desc, bytes, and any change to one must be made to the
 * other.
 */
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.NetworkEvent;

/**
 * 数据接收进度事件，可跨进程传递.
 */
public class DefaultProgressEvent implements NetworkEvent.ProgressEvent, Parcelable {

    private ParcelableObject context;
    private int index;
    private int size;
    private int total;
    private String desc;
    private byte[] bytedata;

    /**
     * Leaves every field at its default: the counts are zero, and context, desc and bytes are null
     * until set.
     */
    public DefaultProgressEvent() {
    }

    public ParcelableObject getContext() {
        return context;
    }

    public void setContext(ParcelableObject context) {
        this.context = context;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(context, flags);
        dest.writeInt(index);
        dest.writeInt(size);
        dest.writeInt(total);
        dest.writeString(desc);
        // writeByteArray also records a null array, which createByteArray gives back as null, so
        // an empty slice and a missing one stay distinct.
        dest.writeByteArray(bytedata);
    }

    public static final Parcelable.Creator<DefaultProgressEvent> CREATOR = new Parcelable.Creator<DefaultProgressEvent>() {
        public DefaultProgressEvent createFromParcel(Parcel source) {
            DefaultProgressEvent event = new DefaultProgressEvent();
            // Fields are assigned directly, bypassing the setters, in exactly the order they were
            // written.
            event.context = source.readParcelable(ParcelableObject.class.getClassLoader());
            event.index = source.readInt();
            event.size = source.readInt();
            event.total = source.readInt();
            event.desc = source.readString();
            event.bytedata = source.createByteArray();
            return event;
        }

        public DefaultProgressEvent[] newArray(int size) {
            return new DefaultProgressEvent[size];
        }
    };
}
