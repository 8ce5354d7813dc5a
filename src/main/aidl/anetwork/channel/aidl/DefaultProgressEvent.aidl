package anetwork.channel.aidl;

parcelable DefaultProgressEvent;
