package anetwork.channel.aidl;

parcelable DefaultFinishEvent;
