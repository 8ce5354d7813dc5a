/*
 * Parcelable response handed back across the binder from a channel: status code, body bytes,
 * header map and statistics. The one-argument constructor builds an error-only response with the
 * other fields null, as NetworkProxy does for failed or refused calls. Parcel order is code,
 * bytes, headers, statistics, and CREATOR reads it back in that order.
 */
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.Response;
import anetwork.channel.statist.StatisticData;

import java.util.List;
import java.util.Map;

/**
 * {@link Response}的实现，可跨进程传递.
 */
public class NetworkResponse implements Response, Parcelable {

    private int statusCode;
    private byte[] bytedata;
    private Map<String, List<String>> connHeadFields;
    private StatisticData statisticData;

    /**
     * Only the status code is set; body, headers and statistics remain null until their setters
     * run.
     */
    public NetworkResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public NetworkResponse(int statusCode, byte[] bytedata, Map<String, List<String>> connHeadFields) {
        this.statusCode = statusCode;
        this.bytedata = bytedata;
        this.connHeadFields = connHeadFields;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public byte[] getBytedata() {
        return bytedata;
    }

    public void setBytedata(byte[] bytedata) {
        this.bytedata = bytedata;
    }

    @Override
    public Map<String, List<String>> getConnHeadFields() {
        return connHeadFields;
    }

    public void setConnHeadFields(Map<String, List<String>> connHeadFields) {
        this.connHeadFields = connHeadFields;
    }

    @Override
    public StatisticData getStatisticData() {
        return statisticData;
    }

    public void setStatisticData(StatisticData statisticData) {
        this.statisticData = statisticData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeByteArray(bytedata);
        // Headers go through Parcel's map encoding; readHashMap on the other side returns a
        // HashMap, whatever map type was written.
        dest.writeMap(connHeadFields);
        dest.writeSerializable(statisticData);
    }

    public static final Parcelable.Creator<NetworkResponse> CREATOR = new Parcelable.Creator<NetworkResponse>() {
        @SuppressWarnings("unchecked")
        public NetworkResponse createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so code, bytes and headers are read in the
            // order written; statistics, which this constructor does not take, is read afterwards.
            NetworkResponse response = new NetworkResponse(source.readInt(), source.createByteArray(),
                    source.readHashMap(NetworkResponse.class.getClassLoader()));
            response.statisticData = (StatisticData) source.readSerializable();
            return response;
        }

        public NetworkResponse[] newArray(int size) {
            return new NetworkResponse[size];
        }
    };
}
