package com.garveTo;

final class Audioplayer_1582514051_41f4d92766$16 implements AudioItemResolver.Listener {
    final Audioplayer_1582514051_41f4d92766 audioplayer;
    final AudioItem item;
    
    Audioplayer_1582514051_41f4d92766$16(final Audioplayer_1582514051_41f4d92766 audioplayer, final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onResolved(final ResolvedItem response) {
        // The response is handed back to the owning player together with the item it was requested
        // for.
        Audioplayer_1582514051_41f4d92766.access$2900(this.audioplayer, this.item, response);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 store the message. Any other code is ignored, and errorMessage
        // keeps its earlier value.
        if (code == -3 || code == -1) {
            this.audioplayer.errorMessage = message;
        }
    }
}
