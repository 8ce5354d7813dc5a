package anetwork.channel.aidl.ssl;

parcelable ParcelableSslPublickey;
