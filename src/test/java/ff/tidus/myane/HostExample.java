/*
 * Plays the part of both the AIR runtime and Android under Robolectric. It builds an activity,
 * loads MyExtension by its class name, attaches the activity and a sink that records each status
 * event, and then sends each call through "MyFun". After a call it drains every activity the
 * extension started and records it. When one of them is PermissionActivity, it starts that
 * activity and answers its request as grant says. MyExtensionTest reuses start and call and reads
 * events, intents and grant.
 */
package ff.tidus.myane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The AIR runtime's part and Android's, under Robolectric, for the extension:
 * mvn -q test -Dtest=HostExample -Dcalls='获得手机信息;写入UUID|abc;读取UUID' [-Danswer=deny].
 * Calls are split by ";" and a call's arguments by "|". A permission request is answered grant,
 * or deny (then the dialog's 取消 is clicked).
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    Activity activity;
    FREContext context;
    FREFunction function;
    /**
     * Any answer property other than "deny", including none at all, means grant.
     */
    boolean grant = !"deny".equals(System.getProperty("answer"));
    /**
     * Each entry is the code, a space and the level, so tests compare strings such as "log hello".
     */
    final List<String> events = new ArrayList<>();
    final List<Intent> intents = new ArrayList<>();

    @Test
    public void run() throws Exception {
        start();
        // With no calls property, split yields one empty string, so one call with an empty type is
        // still made.
        for (String call : System.getProperty("calls", "").split(";")) {
            call(call.split("\\|"));
        }
    }

    /**
     * Loads the extension by its class name, as the runtime does, and gives its context the AIR
     * application's activity.
     */
    void start() throws Exception {
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device has an ANDROID_ID; Robolectric's starts empty.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9e3779b97f4a7c15");
        FREExtension extension = (FREExtension) Class.forName("ff.tidus.myane.MyExtension")
                .getDeclaredConstructor().newInstance();
        extension.initialize();
        context = extension.createContext(null);
        context.attach(activity, (code, level) -> {
            events.add(code + " " + level);
            System.out.println("event: " + code + " " + level);
        });
        function = context.getFunctions().get("MyFun");
    }

    String call(String... args) {
        System.out.println("call: " + String.join(" | ", args));
        // Each argument string becomes an FREObject, and a null result is printed and returned as
        // null.
        FREObject result = function.call(context, Arrays.stream(args).map(FREObject::newObject).toArray(FREObject[]::new));
        String returned = result == null ? null : result.getAsString();
        System.out.println("returned: " + returned);
        Intent intent;
        // Loops until Robolectric's queue of started activities is empty, so every intent from
        // this call is recorded before the next call.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            intents.add(intent);
            System.out.println("intent: " + intent.getAction() + " " + intent.getData() + " " + intent.getType()
                    + " " + intent.getPackage() + " " + intent.getComponent());
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
                answerPermission(intent);
            }
        }
        return returned;
    }

    /**
     * Starts PermissionActivity as Android would and answers its request.
     */
    private void answerPermission(Intent intent) {
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // A null request means PermissionActivity asked for nothing, so there is nothing to
        // answer.
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        System.out.println("request " + Arrays.toString(request.requestedPermissions) + " answered " + (grant ? "grant" : "deny"));
        if (grant) {
            // Granting on the application's shadow makes later permission checks see the
            // permission as held, which the second identical request in MyExtensionTest depends
            // on.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        if (!grant) {
            // On denial a dialog is expected and its negative button is clicked. Idling the main
            // looper then runs whatever the click posted.
            Button cancel = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
            System.out.println("dialog: clicked " + cancel.getText());
            cancel.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
