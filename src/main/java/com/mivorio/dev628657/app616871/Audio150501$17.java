package com.mivorio.dev628657.app616871;

final class Audio150501$17 implements TrackDetailsCallback {
    final Audio150501 activity;
    final AudioItem item;
    
    Audio150501$17(Audio150501 paramAudio, AudioItem paramAudioItem) {
        activity = paramAudio;
        item = paramAudioItem;
    }
    
    @Override
    public final void onResult(TrackDetails details) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio150501.finishTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // Null details blank artist, album and year so that values from an earlier track are not
        // shown. The comment is always blanked.
        if (details != null) {
            activity.infoArtist = details.artist;
            activity.infoAlbum = details.album;
            activity.infoYear = details.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio150501.applyTrackInfo(activity);
        activity.trackInfoAvailable = true;
        Audio150501.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
