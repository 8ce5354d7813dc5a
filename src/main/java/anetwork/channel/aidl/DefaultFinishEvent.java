/*
 * Carries a request's final code and statistics, plus an optional caller context, as a Parcelable
 * so it can cross a binder. writeToParcel and CREATOR must keep the same field order: code,
 * statistics, context.
 */
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.NetworkEvent;
import anetwork.channel.statist.StatisticData;

/**
 * 请求结束事件，可跨进程传递.
 */
public class DefaultFinishEvent implements NetworkEvent.FinishEvent, Parcelable {

    private int httpCode;
    private StatisticData statisticData;
    /**
     * Not set by the constructor; it stays null unless setContext is called, and a null context is
     * parcelled and read back as null.
     */
    private ParcelableObject context;

    public DefaultFinishEvent(int httpCode, StatisticData statisticData) {
        this.httpCode = httpCode;
        this.statisticData = statisticData;
    }

    @Override
    public int getHttpCode() {
        return httpCode;
    }

    @Override
    public StatisticData getStatisticData() {
        return statisticData;
    }

    public ParcelableObject getContext() {
        return context;
    }

    public void setContext(ParcelableObject context) {
        this.context = context;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(httpCode);
        dest.writeSerializable(statisticData);
        dest.writeParcelable(context, flags);
    }

    public static final Parcelable.Creator<DefaultFinishEvent> CREATOR = new Parcelable.Creator<DefaultFinishEvent>() {
        public DefaultFinishEvent createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so readInt runs before readSerializable,
            // matching the write order; the context is then read last with this class's loader so
            // ParcelableObject resolves.
            DefaultFinishEvent event = new DefaultFinishEvent(source.readInt(), (StatisticData) source.readSerializable());
            event.context = source.readParcelable(ParcelableObject.class.getClassLoader());
            return event;
        }

        public DefaultFinishEvent[] newArray(int size) {
            return new DefaultFinishEvent[size];
        }
    };
}
