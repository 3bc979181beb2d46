/*
 * Host's part: the phone's media player for the reader's chapter recordings, where Robolectric's
 * MediaPlayer falls short. Not app code, and never called by it. Robolectric's player decodes
 * nothing: register() tells it the duration of each recording in stubs/data/practice-audio.json
 * (counted from the mp3's frames) at the URLs the app opens, and this shadow keeps the playback
 * params that Robolectric's player leaves null. The shadow is installed by
 * src/test/resources/robolectric.properties; the tests that play a recording and StartApp call
 * register().
 */
package com.garrinor.stubs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import java.net.URI;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class MediaPlayerStandIn extends ShadowMediaPlayer {
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams value) {
        params = value;
    }

    /** Makes the server's recordings playable at the URLs under the app's product API base. */
    public static void register(Context context) throws Exception {
        URI base = URI.create(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.garrinor.PRODUCT_API_BASE_URL"));
        String version = new JSONObject(Files.readString(ProductApi.packPath())).getString("version");
        JSONArray recordings = new JSONObject(Files.readString(StubServer.data("practice-audio.json")))
                .getJSONArray("recordings");
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.getJSONObject(i);
            String prefix = version + "/" + recording.getString("audioVersion") + "/" + recording.getString("scriptureId")
                    + "/" + recording.getString("chapterId") + "/";
            String file = recording.getString("audioLocale") + ".mp3";
            int duration = ProductApi.durationMs(Files.readAllBytes(StubServer.data(recording.getString("file"))));
            for (String path : new String[] {"/media/practice-audio/" + prefix + file,
                    "/media/practice-audio-segments/" + prefix + "part-001/" + file}) {
                addMediaInfo(DataSource.toDataSource(base.resolve(path).toString()), new MediaInfo(duration, 50));
            }
        }
    }
}
