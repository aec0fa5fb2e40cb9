package com.mivorio.dev628657.app616871;

final class Audio150501$18 implements Runnable {
    final Audio150501 activity;
    final AudioItem item;
    
    Audio150501$18(Audio150501 paramAudio, AudioItem paramAudioItem) {
        activity = paramAudio;
        item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        // Used when no details are available. Artist, album, year and comment are blanked, while
        // title and description come from the item.
        activity.removeDialog(3);
        Audio150501.finishTrackInfoRequest(activity);
        Audio150501.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio150501.applyTrackInfo(activity);
        activity.trackInfoAvailable = true;
        activity.showDialog(2);
    }
}
