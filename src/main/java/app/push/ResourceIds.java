/*
 * Exposes the string resource ids of two push channel names as static fields.
 */
package app.push;

import com.valratra.app.R;

public abstract class ResourceIds {
    public static int operationChannelName = R.string.push_operation_channel;
    public static int recordingChannelName = R.string.push_recording_channel;
}
