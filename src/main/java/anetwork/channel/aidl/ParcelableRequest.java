/*
 * Snapshots a caller's Request into a Parcelable that a channel can receive across a binder. The
 * constructor copies the plain fields, reads the body stream once into bytes, and wraps the SSL
 * and retry callbacks as binder stubs; writeToParcel flattens all of it, and CREATOR rebuilds it
 * on the other side with the callbacks as binder interfaces. The field order in writeToParcel and
 * CREATOR must match exactly.
 */
package anetwork.channel.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import anetwork.channel.IBodyHandler;
import anetwork.channel.Param;
import anetwork.channel.Request;
import anetwork.channel.aidl.adapter.ParcelableBodyHandlerWrapper;
import anetwork.channel.aidl.adapter.ParcelablePersistentRetryCallbackWrapper;
import anetwork.channel.aidl.ssl.ParcelableSslCallback;
import anetwork.channel.aidl.ssl.adapter.ParcelableSslCallbackWrapper;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * 由调用方的{@link Request}构建，跨进程传给各通道.
 */
public class ParcelableRequest implements Parcelable {

    /**
     * 请求进入网络库的时间
     */
    public long reqStartTime;

    private URL url;
    private String method;
    private String charset;
    private int retryTime;
    private boolean followRedirects;
    private List<Header> headers;
    private List<Param> params;
    // The caller's body, read once, so that every send of this request carries it whole.
    private byte[] body;
    private ParcelableSslCallback sslCallback;
    private ParcelablePersistentRetryHandler retryCallback;
    private long heartBeatInterval;

    public ParcelableRequest(Request request) {
        // Stamped once here; parcelling carries this value over, so the receiving side sees the
        // caller's start time, not the time of unparcelling.
        reqStartTime = System.currentTimeMillis();
        url = request.getURL();
        method = request.getMethod();
        charset = request.getCharset();
        retryTime = request.getRetryTime();
        followRedirects = request.getFollowRedirects();
        // A copy, as the binder would hand over: the channels add headers to this list.
        headers = request.getHeaders() == null ? null : new ArrayList<Header>(request.getHeaders());
        params = request.getParams();
        if (request.getBodyHandler() != null) {
            // The handler is drained here, in the caller's process, because a stream cannot be
            // parcelled; a failed read leaves body null, and getBodyHandler then returns null.
            body = readBody(request.getBodyHandler());
        }
        if (request.getSslCallback() != null) {
            // Callbacks are wrapped in AIDL stubs so they can be written as binders and called
            // back from the channel side.
            sslCallback = new ParcelableSslCallbackWrapper(request.getSslCallback());
        }
        if (request.getRetryCallback() != null) {
            retryCallback = new ParcelablePersistentRetryCallbackWrapper(request.getRetryCallback());
        }
        heartBeatInterval = request.getHeartInterval();
    }

    /**
     * Used only by CREATOR, which assigns every field itself.
     */
    private ParcelableRequest() {
    }

    public URL getURL() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getCharset() {
        return charset;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }

    public List<Header> getHeaders() {
        return headers;
    }

    public List<Param> getParams() {
        return params;
    }

    /**
     * Each call gives a handler that starts at the first byte of the body.
     */
    public ParcelableBodyHandler getBodyHandler() {
        return body == null ? null : new ParcelableBodyHandlerWrapper(body);
    }

    /**
     * Reads until the handler reports completion, as RequestConfig does. A body that cannot be
     * read stays null.
     */
    private static byte[] readBody(IBodyHandler handler) {
        // Each round asks for up to 1024 bytes into a fresh buffer and keeps as many as read
        // returns; for a 2500-byte body filled fully each time that is 1024, 1024 and 452. A
        // handler already completed yields an empty array, not null. A negative count from read
        // makes write throw, which also ends in null.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (!handler.isCompleted()) {
                byte[] buffer = new byte[1024];
                out.write(buffer, 0, handler.read(buffer));
            }
        } catch (Exception e) {
            return null;
        }
        return out.toByteArray();
    }

    public ParcelableSslCallback getParcelableSslCallback() {
        return sslCallback;
    }

    /**
     * Drops the SSL callback so that writeToParcel then sends a null binder in its place.
     */
    public void clearSslCallback() {
        sslCallback = null;
    }

    public ParcelablePersistentRetryHandler getRetryCallback() {
        return retryCallback;
    }

    public long getHeartBeatInterval() {
        return heartBeatInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(reqStartTime);
        dest.writeString(url == null ? null : url.toString());
        dest.writeString(method);
        dest.writeString(charset);
        dest.writeInt(retryTime);
        dest.writeInt(followRedirects ? 1 : 0);
        // -1 marks a null list so CREATOR can tell null from empty; otherwise the count is
        // followed by name, value pairs.
        dest.writeInt(headers == null ? -1 : headers.size());
        if (headers != null) {
            for (Header header : headers) {
                dest.writeString(header.getName());
                dest.writeString(header.getValue());
            }
        }
        dest.writeInt(params == null ? -1 : params.size());
        if (params != null) {
            for (Param param : params) {
                dest.writeString(param.getKey());
                dest.writeString(param.getValue());
            }
        }
        dest.writeByteArray(body);
        // Callbacks travel as binders; a null callback is written as a null binder.
        dest.writeStrongBinder(sslCallback == null ? null : sslCallback.asBinder());
        dest.writeStrongBinder(retryCallback == null ? null : retryCallback.asBinder());
        dest.writeLong(heartBeatInterval);
    }

    public static final Parcelable.Creator<ParcelableRequest> CREATOR = new Parcelable.Creator<ParcelableRequest>() {
        public ParcelableRequest createFromParcel(Parcel source) {
            ParcelableRequest request = new ParcelableRequest();
            request.reqStartTime = source.readLong();
            String url = source.readString();
            try {
                // A URL string that no longer parses becomes null rather than failing the whole
                // unparcel.
                request.url = url == null ? null : new URL(url);
            } catch (MalformedURLException e) {
                request.url = null;
            }
            request.method = source.readString();
            request.charset = source.readString();
            request.retryTime = source.readInt();
            // Booleans are sent as ints; any value but 1 reads as false.
            request.followRedirects = source.readInt() == 1;
            int count = source.readInt();
            if (count >= 0) {
                request.headers = new ArrayList<Header>();
                for (int i = 0; i < count; i++) {
                    // Java evaluates arguments left to right, so each name is read before its
                    // value, matching the write order.
                    request.headers.add(new BasicHeader(source.readString(), source.readString()));
                }
            }
            count = source.readInt();
            if (count >= 0) {
                request.params = new ArrayList<Param>();
                for (int i = 0; i < count; i++) {
                    request.params.add(new Param(source.readString(), source.readString()));
                }
            }
            request.body = source.createByteArray();
            // asInterface on a null binder gives null, so an absent callback stays absent.
            request.sslCallback = ParcelableSslCallback.Stub.asInterface(source.readStrongBinder());
            request.retryCallback = ParcelablePersistentRetryHandler.Stub.asInterface(source.readStrongBinder());
            request.heartBeatInterval = source.readLong();
            return request;
        }

        public ParcelableRequest[] newArray(int size) {
            return new ParcelableRequest[size];
        }
    };
}
