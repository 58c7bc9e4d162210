package com.rennelin.dennycaknanmp3terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; no info fields are changed.
 */
final class Audioplayer_Activity$19 implements Runnable {
    final Audioplayer_Activity activity;

    Audioplayer_Activity$19(Audioplayer_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
