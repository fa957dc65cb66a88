/*
 * JPush `JCommonService` subclass holding a shared static push tag.
 */
package ff.tidus.myane;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {

    public static String defaultPushTag;

}
