/*
 * Drives each job of MyFun through HostExample, whose start runs before every test. Each test
 * checks one effect: the lines the JPush classes log, status events, started intents, returned
 * JSON, the id file under external storage, and the permission dialogs. A refused request goes
 * through PermissionActivity's dialog, and a test that builds PermissionActivity by hand can drive
 * its lifecycle and buttons step by step.
 */
package ff.tidus.myane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job through the extension, its context and the function map, as the AIR runtime joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class MyExtensionTest {
    private static final String CAMERA = "android.permission.CAMERA";
    /** A self-signed EC certificate, CN=resign_test, made by keytool. */
    private static final String CERTIFICATE = "MIIBQzCB66ADAgECAgg+rBbCwuSZzzAKBggqhkjOPQQDAjAWMRQwEgYDVQQDDAtyZXNpZ25fdGVzdDAgFw0yNjEyMTYxOTIxNTBaGA8yMTI2MTEyMjE5MjE1MFowFjEUMBIGA1UEAwwLcmVzaWduX3Rlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASpt3igOObsAdlXkCRbqni7IewKGgl1NE/lEmQQlzrtIhUFxAxC4gIRd3FzxmiudsCFd18dAbQ/Pr+vIaMmDbxloyEwHzAdBgNVHQ4EFgQUsbtLfTgQoGb5xaV4+quqswVrpFEwCgYIKoZIzj0EAwIDRwAwRAIgDUxTn5V+FekKwNRMs+tfrHsSzocLDjCBJtbvYW4PBygCIGkracyaEj/xHh88Ziyq/vqKexSFsFl19fOShrGAOO0Z";
    private final HostExample host = new HostExample();

    @Before
    public void start() throws Exception {
        host.start();
    }

    private List<String> logs(String tag) {
        // Keeps only the message text of records under one tag, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private File idFile() {
        // The file where the device id is cached; tests read it back to see what was saved.
        return new File(Environment.getExternalStorageDirectory(), "UUID/.tidusuid");
    }

    @Test
    public void pushInitAndAliasReachTheSdk() {
        host.call("极光初始化", "{\"channel\":\"test\"}");
        host.call("极光别名", "bob");
        // The four lines must come in this order: debug mode, init with the package name, the
        // channel from the JSON argument, then the alias with sequence 1.
        assertEquals(List.of("setDebugMode true", "init org.robolectric.default", "setChannel test",
                "setAlias 1 bob"), logs("JPushInterface"));
        assertTrue(logs("JPluginPlatformInterface").contains("onStart org.robolectric.default"));
    }

    @Test
    public void missingArgumentsAreReported() {
        host.call("极光别名");
        host.call("安装apk");
        // Neither call throws; each missing argument is expected to appear as an event, and the
        // install error names ArrayIndexOutOfBoundsException after "0:".
        assertEquals("极光推送： 设置别名失败", host.events.get(1));
        assertTrue(host.events.get(3).startsWith("安装APK报错 0:java.lang.ArrayIndexOutOfBoundsException"));
    }

    @Test
    public void phoneInfoSavesAndThenPrefersTheCachedId() throws Exception {
        // With no cached id, the device id is ANDROID_ID and is written to the id file; after
        // 写入UUID, the cached value is returned instead.
        JSONObject info = new JSONObject(host.call("获得手机信息"));
        assertEquals("15", info.get("安卓版本"));
        assertEquals("robolectric", info.get("型号"));
        assertEquals("9e3779b97f4a7c15", info.get("设备号"));
        assertEquals("9e3779b97f4a7c15", Files.readString(idFile().toPath()));
        host.call("写入UUID", "saved");
        assertEquals("saved", new JSONObject(host.call("获得手机信息")).get("设备号"));
    }

    @Test
    public void noCacheNeitherReadsNorSaves() throws Exception {
        host.call("写入UUID", "saved");
        // With 无缓存 the id comes from ANDROID_ID while the file keeps "saved", so the flag skips
        // both reading and writing the cache.
        assertEquals("9e3779b97f4a7c15", new JSONObject(host.call("获得手机信息", "{\"无缓存\":1}")).get("设备号"));
        assertEquals("saved", Files.readString(idFile().toPath()));
    }

    @Test
    public void oldVersionBuildsSerialAndThirteenDigits() throws Exception {
        String id = new JSONObject(host.call("获得手机信息", "{\"老版本\":1}")).getString("设备号");
        // 老版本 is expected to give non-colon text, a colon, then exactly 13 digits.
        assertTrue(id, id.matches("[^:]+:\\d{13}"));
    }

    @Test
    public void notchIsNullFromApi26() {
        // On this device, which reports Android 15, 获取留海 is expected to return null.
        assertNull(host.call("获取留海"));
    }

    @Test
    public void installApkViewsTheFileUnderExternalStorage() {
        host.call("安装apk", "/Download/a.apk");
        Intent intent = host.intents.get(0);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The argument is taken as a path under external storage, so /Download/a.apk resolves
        // inside that directory.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/a.apk").getPath(), intent.getData().getPath());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void permissionGrantedAfterRequestThenAlreadyGranted() {
        host.call("获取权限", "{\"type\":\"" + CAMERA + "\"}");
        host.call("获取权限", "{\"type\":\"" + CAMERA + "\"}");
        // The first request is answered grant and reports level 1; the second finds the permission
        // already held and reports level 2 as the last event.
        assertTrue(host.events.contains("权限" + CAMERA + " 1"));
        assertEquals("权限" + CAMERA + " 2", host.events.get(host.events.size() - 1));
    }

    @Test
    public void permissionRefusedThenCancelGivesZero() {
        // HostExample then answers deny and clicks the dialog's negative button, which is expected
        // to end with level 0.
        host.grant = false;
        host.call("获取权限", "{\"type\":\"" + CAMERA + "\"}");
        assertEquals("权限" + CAMERA + " 0", host.events.get(host.events.size() - 1));
    }

    /** Answers PermissionActivity's pending request as Android does, refused. */
    private void refuse(PermissionActivity permission) {
        // receiveResult delivers a result for the next started activity, the permission request,
        // with RESULT_OK and an empty intent that carries no granted permissions.
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void directRequestAfterSettingsAsksAgain() {
        Intent intent = new Intent(host.activity, PermissionActivity.class).putExtra("type", CAMERA);
        // Built directly rather than through MyFun, so its lifecycle can be driven by hand.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        PermissionActivity permission = controller.get();
        refuse(permission);
        // The positive button is expected to open the app details settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(permission).getNextStartedActivity().getAction());
        // Back from settings without granting: onStart asks again and is refused.
        controller.pause().stop().restart().start().resume();
        // The restart runs onStart again, which starts a fresh request, and that request is
        // refused the same way.
        refuse(permission);
        Button direct = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("直接获取", direct.getText().toString());
        // Clicking 直接获取 must keep the activity open and start another permission request rather
        // than finishing.
        direct.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(permission.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(permission).getNextStartedActivity().getAction());
    }

    @Test
    public void phoneStandsForCallPhone() {
        host.call("获取权限", "{\"type\":\"电话\"}");
        // 电话 is expected to map to CALL_PHONE; HostExample answers grant, so level 1 is reported.
        assertEquals("权限android.permission.CALL_PHONE 1", host.events.get(host.events.size() - 1));
    }

    @Test
    public void permissionWithoutTypeIsAnError() {
        host.call("获取权限", "{}");
        // A JSON argument without type is expected to produce an error event that begins 权限报错 0:.
        assertTrue(host.events.get(1).startsWith("权限报错 0:"));
    }

    @Test
    public void logAndUnknownTypeBecomeLogEvents() {
        host.call("Log", "hello");
        host.call("nope");
        // Both a Log call and a type with no match come back as status events whose code starts
        // with "log".
        assertEquals("log hello", host.events.get(1));
        assertEquals("log ANE---type未匹配：nope", host.events.get(3));
    }

    @Test
    public void writtenIdIsReadBack() {
        host.call("写入UUID", "abc");
        // 读取UUID is expected to return exactly the value just written.
        assertEquals("abc", host.call("读取UUID"));
    }

    @Test
    public void marketOpensTheAppPageInTheGivenStore() {
        host.call("打开应用市场", "com.example.app", "com.android.vending");
        Intent intent = host.intents.get(0);
        assertEquals("market://details?id=com.example.app", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void checkSignatureLogsThePublicKeyOfTheCertificate() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.resign_test";
        // Flag 0 is Base64.DEFAULT.
        byte[] certificate = Base64.decode(CERTIFICATE, 0);
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(host.activity.getPackageManager()).installPackage(info);
        // Called directly rather than through MyFun; the expected log line is the public key's
        // toString as Java's X.509 CertificateFactory reads it from the same bytes.
        new MyFun().CheckSignature(host.activity);
        PublicKey key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
        assertEquals(List.of("publickey = " + key), logs("CheckSignature"));
    }
}
