package app.log;

import com.taldador.onesdk.utils.oneSDKLogUtils;

public abstract class LogHelper {
    // Logs the two message parts joined together at debug level under the given tag.
    public static void logMessage(String message1, String message2, oneSDKLogUtils.Companion log, String tag) {
        log.d(tag, new StringBuilder(message1).append(message2).toString());
    }
}
