package res;

import com.valratra.app.R;

public abstract class UpdaterStrings {
    /**
     * The APK update notification's strings; downloadTitle takes the version as its argument.
     */
    public static int channelName = R.string.apk_update_channel;
    public static int downloadTitle = R.string.apk_update_title;
    public static int downloadComplete = R.string.apk_update_complete;
    public static int downloadFailed = R.string.apk_update_failed;
    public static int downloadPaused = R.string.apk_update_paused;
}
