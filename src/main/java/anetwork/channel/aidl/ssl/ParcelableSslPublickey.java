/*
 * Carries an SSL public key (module and exponent bytes), its version sequence number and an error
 * code across a Parcel. writeToParcel writes each array as an explicit length followed by the
 * array, or a lone 0 when the array is null or empty, and then the two ints; readFromParcel, which
 * CREATOR uses, reads them back in the same order. Errors on either side are logged rather than
 * thrown, so a partly filled object can result.
 */
package anetwork.channel.aidl.ssl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import mtopsdk.common.util.TBSdkLog;

public class ParcelableSslPublickey implements Parcelable {
    private static final String TAG = "ANet.SSL-ParcelablePublickey";

    public byte[] module;

    public byte[] exponent;

    /**
     * 返回本次公钥版本号
     */
    public int versionSeqNum = 1;

    /**
     * Stays -1 unless the four-argument constructor or a parcel read sets it.
     */
    public int errorCode = -1;

    /**
     * Parcel size recorded by the last writeToParcel, and 0 before any write; describeContents and
     * toString report it.
     */
    private int dataSize;

    public ParcelableSslPublickey() {
    }

    public ParcelableSslPublickey(byte[] module, byte[] exponent, int seqnum, int errorCode) {
        this.module = module;
        this.exponent = exponent;
        this.versionSeqNum = seqnum;
        this.errorCode = errorCode;
    }

    public int describeContents() {
        return dataSize;
    }

    public void writeToParcel(Parcel dest, int flags) {
        if (dest == null) {
            return;
        }
        try {
            // A null array and an empty array are written the same way, so both come back as null.
            // Example: a 3-byte module with a null exponent writes 3, the module array, 0, the
            // sequence number, then the error code.
            if (module != null && module.length != 0) {
                dest.writeInt(module.length);
                dest.writeByteArray(module);
            } else {
                dest.writeInt(0);
            }
            if (exponent != null && exponent.length != 0) {
                dest.writeInt(exponent.length);
                dest.writeByteArray(exponent);
            } else {
                dest.writeInt(0);
            }
            dest.writeInt(versionSeqNum);
            dest.writeInt(errorCode);
        } catch (Throwable e) {
            TBSdkLog.e(TAG, "[writeToParcel]", e);
        } finally {
            dataSize = dest.dataSize();
        }
    }

    public static ParcelableSslPublickey readFromParcel(Parcel source) {
        ParcelableSslPublickey wrapper = new ParcelableSslPublickey();
        try {
            int len = source.readInt();
            // An array follows only a positive length; for 0 nothing more is read and the field
            // stays null.
            if (len > 0) {
                wrapper.module = new byte[len];
                source.readByteArray(wrapper.module);
            }
            int len2 = source.readInt();
            if (len2 > 0) {
                wrapper.exponent = new byte[len2];
                source.readByteArray(wrapper.exponent);
            }
            wrapper.versionSeqNum = source.readInt();
            wrapper.errorCode = source.readInt();
        } catch (Throwable e) {
            // A failed read is logged and the wrapper is returned with the fields read so far, the
            // rest at their defaults (versionSeqNum 1, errorCode -1).
            TBSdkLog.e(TAG, "[readFromParcel]", e);
        }
        return wrapper;
    }

    public static final Parcelable.Creator<ParcelableSslPublickey> CREATOR
            = new Parcelable.Creator<ParcelableSslPublickey>() {
        public ParcelableSslPublickey createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        public ParcelableSslPublickey[] newArray(int size) {
            return new ParcelableSslPublickey[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ParcelableSslPublickey [module=");
        builder.append(Arrays.toString(this.module));
        builder.append(", exponent=");
        builder.append(Arrays.toString(this.exponent));
        builder.append(", seqnum=");
        builder.append(this.versionSeqNum);
        builder.append(", error=");
        builder.append(this.errorCode);
        builder.append(", dataSize=");
        builder.append(this.dataSize);
        builder.append("]");
        return builder.toString();
    }

}
