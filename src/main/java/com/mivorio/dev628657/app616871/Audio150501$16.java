package com.mivorio.dev628657.app616871;

final class Audio150501$16 implements RemoteTrackInfoLoader.Callback {
    final Audio150501 activity;
    final AudioItem item;
    
    Audio150501$16(Audio150501 paramAudio, AudioItem paramAudioItem) {
        activity = paramAudio;
        item = paramAudioItem;
    }
    
    @Override
    public final void onLoaded(TrackInfoData paramTrackInfoData) {
        Audio150501.onTrackInfoLoaded(activity, item, paramTrackInfoData);
    }
    
    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 record the message; any other code leaves trackInfoError as it was.
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.trackInfoError = message;
        }
    }
}
