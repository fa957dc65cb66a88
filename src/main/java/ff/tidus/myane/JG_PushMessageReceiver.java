/*
 * Holds only a log tag constant and has no behavior.
 */
package ff.tidus.myane;

public class JG_PushMessageReceiver {

    public static final String TAG = "JG_PushMessageReceiver";

}
