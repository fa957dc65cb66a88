/*
 * Bridges an Adobe AIR app to Android features. `call` takes a command string as its first
 * argument and routes it to handlers for push setup, push alias, device info, the notch query, APK
 * install, permission requests, logging, UUID read/write and opening an app store page. The static
 * `MContext` holds the context from the latest `call`. `sendMessageF` and `LogF` use it to send
 * status events back to ActionScript, so they stay silent until `call` has run once. Permission
 * requests go to `PermissionActivity`, which reports its result through `sendMessageF`. The device
 * ID is cached in a hidden file under external storage by `writeToTXT` and `readFromTXT`.
 */
package ff.tidus.myane;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import cn.jpush.android.api.JPluginPlatformInterface;
import cn.jpush.android.api.JPushInterface;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyFun implements FREFunction {

    /**
     * Replaced on every call and null before the first one; `PermissionActivity` reaches it
     * indirectly through the static helpers.
     */
    public static FREContext MContext;
    /**
     * Assigned in `initJiguangPush` and used only there.
     */
    private JPluginPlatformInterface jPluginPlatformInterface ;

    /**
     * Sends a status event with `msg1` as the event code and `msg2` as the level; the event is
     * dropped while no context is held.
     */
    public static void sendMessageF(String msg1, String msg2) {
        if(MContext!=null){
            MContext.dispatchStatusEventAsync(msg1, msg2);
        }
    }
    /**
     * Always writes to logcat, and also forwards the text as a "log" status event once a context
     * exists.
     */
    public static void LogF(String msg1){
        Log.v("ANE--LOG：",msg1);
        if(MContext!=null){
            MContext.dispatchStatusEventAsync("log", msg1);
        }
    }

    /**
     * Arguments are positional: index 0 is the command and index 1 (and 2 for the store jump)
     * carry its data. Only the device-info, notch and read-UUID commands return a value; every
     * other path returns null.
     */
    @Override
    public FREObject call(FREContext freContext, FREObject[] freObjects) {

        // Stored first so the handlers and the static helpers all use the context of this call.
        MContext=freContext;
        String type;
        try {
            type = freObjects[0].getAsString();
        } catch (Exception e) {
            // A missing or non-string first argument ends the call here with null.
            LogF("ANE--获取type报错:"+e.toString());
            e.printStackTrace();
            return null;
        }
        LogF("ANE收到了type:"+type);
        if(type==null)
            return null;

        switch (type){
            case "极光初始化":{
                initJiguangPush(freObjects);
                return null;
            }
            case "极光别名":{
                onJiguang_setAlias(freObjects);
                return null;
            }
            case "获得手机信息":{
                return onGet手机信息(freObjects);
            }
            case "获取留海":{
                return onGet留海范围();
            }

            case "安装apk":{
                onStartAPK(freObjects);
                return null;
            }
            case "获取权限":{
                onPermissionF(freObjects);
                return null;
            }
            case "Log":{
                try {
                    String str = freObjects[1].getAsString();
                    LogF(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
            case "读取UUID":{
                try {
                    // The read returns an empty string when the cache file does not exist.
                    return  FREObject.newObject(readUUIDFromFile());
                }catch (Exception e){
                    return null;
                }
            }
            case "写入UUID":{

                writeUUID(freObjects);

                return null;
            }
            case "打开应用市场":{

                JumpToMarket(freObjects);

                return null;
            }
        }

        // Unknown commands are only logged.
        LogF("ANE---type未匹配："+type);
        return null;
    }

    private void initJiguangPush(FREObject[] freObjects) {
        // Push is initialised before any argument is parsed, so a bad or missing JSON argument
        // still leaves push running, only without a channel.
        jPluginPlatformInterface=new JPluginPlatformInterface(MContext.getActivity());
        JPushInterface.setDebugMode(true);
        String tagName = JG_PushMessageReceiver.TAG;
        String tag = PushService.defaultPushTag;

        JPushInterface.init(MContext.getActivity());

        if(freObjects==null)
            return;
        try {
            String json = freObjects[1].getAsString();
            // Gson maps JSON numbers to Double for a raw `Map`, so `{"channel":5}` gives the
            // channel "5.0".
            Map map = new Gson().fromJson(json, Map.class);
            Object channel = map.get("channel");
            // JSON without "channel" throws here, which also skips onStart below; the catch
            // reports the failure.
            String channelS = channel.toString();
            // An empty channel string leaves the channel unset.
            if(channelS!=null&&channelS.length()>0){
                JPushInterface.setChannel(MContext.getActivity(),channelS);
            }

            // Reached only when the channel lookup did not throw.
            jPluginPlatformInterface.onStart(MContext.getActivity());
        } catch (Exception e) {
            sendMessageF("极光推送：","初始化失败");
        }


    }
    private void onJiguang_setAlias(FREObject[] freObjects) {
        if(freObjects==null)
            return;
        try {
            String nameS = freObjects[1].getAsString();
            // The sequence number is fixed at 1; failing to read the alias argument sends the
            // failure event.
            JPushInterface.setAlias(MContext.getActivity(),1,nameS);
        } catch (Exception e) {
            sendMessageF("极光推送：","设置别名失败");
        }
    }

    /**
     * Takes the app ID at index 1 and, optionally, at index 2 the package of the store app that
     * should handle the link.
     */
    public static void JumpToMarket(FREObject[] freObjects){

        String appId;
        String pkgName = null;
        try {
            appId = freObjects[1].getAsString();
            if(freObjects.length>2){
                pkgName = freObjects[2].getAsString();
            }
        } catch (Exception e) {
            return;
        }

        try {
            Uri uri = Uri.parse("market://details?id=" + appId);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // A non-empty package restricts the intent to that store app; otherwise the system
            // chooses a handler.
            if(pkgName!=null&&pkgName.length()>0)
                intent.setPackage(pkgName);
            // A failure to start, such as no app handling the link, is caught below and only
            // printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MContext.getActivity().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void writeUUID(FREObject[] freObjects) {
        String uuid;
        try {
            // A null or unreadable value leaves the cache file unchanged.
            uuid = freObjects[1].getAsString();
        } catch (Exception e) {
            return ;
        }
        if(uuid==null)
            return ;

        // The same path is used by `readUUIDFromFile` and `getUUID`.
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/UUID/.tidusuid";

        String res = writeToTXT(path,uuid);

        if(res==null)
            LogF("保存uuid文件成功！ ");
        else
            LogF("保存uuid文件失败："+res);

    }
    private String readUUIDFromFile() {
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/UUID/.tidusuid";

        String res = readFromTXT(path);

        // The result is the file text, an empty string when the file is absent, or null on a read
        // error.
        LogF("读到缓存的uuid="+res);
        return res;
    }

    /**
     * Reads option flags by key presence, whatever their values. "无缓存" skips both the cached read
     * and the later save. "老版本" selects the legacy ID built from the serial and `Build` fields.
     * Otherwise the ID is ANDROID_ID. Without the no-cache flag, a non-empty cached value wins
     * over both.
     */
    private String getUUID(Map map) {
        String path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/UUID/.tidusuid";
        boolean isSave = true;
        if(map==null || map.get("无缓存")==null) {
            String res = readUUIDFromFile();
            if (res != null && res.length() > 0)
                return res;
        }
        else{
            isSave = false;
        }


        String uuid = Settings.Secure.getString(MContext.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        if(map!=null&& map.get("老版本")!=null){
            int[] sb = new int[13];

            // Each digit is the length of a `Build` field mod 10. For example, BRAND "google" (6)
            // gives 6 and MODEL "Pixel 5" (7) gives 7, forming a 13-digit string.
            sb[0]=Build.BOARD.length()%10;
            sb[1]=Build.BRAND.length()%10;
            sb[2]=Build.CPU_ABI.length()%10;
            sb[3]=Build.DEVICE.length()%10;
            sb[4]=Build.DISPLAY.length()%10;
            sb[5]=Build.HOST.length()%10;
            sb[6]=Build.ID.length()%10;
            sb[7]=Build.MANUFACTURER.length()%10;
            sb[8]=Build.MODEL.length()%10;
            sb[9]=Build.PRODUCT.length()%10;
            sb[10]=Build.TAGS.length()%10;
            sb[11]=Build.TYPE.length()%10;
            sb[12]=Build.USER.length()%10;

            String sbStr="";
            for(int i=0;i<sb.length;i++)
                sbStr+=sb[i];

            String serialS=null;

            try {
                String actionString = Manifest.permission.READ_PHONE_STATE;

                // `getSerial` is used on API 26+ only when READ_PHONE_STATE is granted; otherwise
                // the older SERIAL field is read.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O
                        && MContext.getActivity().checkSelfPermission(actionString)== PackageManager.PERMISSION_GRANTED){
                    serialS=Build.getSerial();
                }
                else
                    //noinspection deprecation
                    serialS=Build.SERIAL;
            }catch (Exception e){

            }

            // If the serial lookup threw, `serialS` stays null and the prefix is the text "null",
            // e.g. "null:6574…".
            uuid=serialS +":"+sbStr;

        }else if (uuid == null) {
            // A null ANDROID_ID becomes an empty string, and that empty value is still cached.
            uuid="";
        }

        // False only when the no-cache flag was given.
        if(isSave) {
            String res = writeToTXT(path, uuid);

            if (res == null)
                LogF("保存uuid文件成功！");
            else
                LogF("保存uuid文件失败：" + res);
        }

        return uuid;

    }

    /**
     * Returns a JSON string with OS release, per-app heap limit in MB, brand, model, available
     * memory in bytes and the device ID. The optional index-1 JSON holds the flags passed to
     * `getUUID`. Any failure yields null.
     */
    private FREObject onGet手机信息(FREObject[] freObjects) {
        ActivityManager am = (ActivityManager) MContext.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        Map<String,Object> res = new HashMap<>();

        try {
            LogF("开始获取手机信息");
            res.put("安卓版本", android.os.Build.VERSION.RELEASE);
            res.put("memoryClass", am.getMemoryClass());
            res.put("手机厂商", android.os.Build.BRAND);
            res.put("型号", android.os.Build.MODEL);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            res.put("可用内存", memoryInfo.availMem);



        } catch (Exception e) {
            LogF("ANE-onGet手机信息-报错:"+e.toString());
            return null;
        }

        try {
            Map<String,Object> map=null;
            // The flag argument is optional; without it, `getUUID` gets a null map and uses its
            // default path.
            if(freObjects!=null&&freObjects.length>1&&freObjects[1]!=null){
                String json = freObjects[1].getAsString();
                map = new Gson().fromJson(json, Map.class);
            }
            String uuid = getUUID(map);
            res.put("设备号", uuid);

            JSONObject jsonObject = new JSONObject(res);

            return  FREObject.newObject(jsonObject.toString());
        } catch (Exception e) {
            LogF("ANE-onGet手机信息-报错2:"+e.toString());
            return null;
        }
    }


    private void onStartAPK(FREObject[] freObjects) {
        String filePath=null;
        try {
            filePath = freObjects[1].getAsString();
        } catch (Exception e) {
            sendMessageF("安装APK报错", "0:"+e.toString());
            return;
        }
        LogF("收到APK文件地址："+filePath);
        // The argument is appended to the storage root with no separator, so it must start with
        // "/", e.g. "/Download/a.apk".
        String path=Environment.getExternalStorageDirectory()+filePath;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        MContext.getActivity().startActivity(intent);

    }

    /**
     * Expects JSON such as {"type":"android.permission.CAMERA"}; a missing "type" key throws and
     * is reported as a "0:" error event.
     */
    private void onPermissionF(FREObject[] freObjects) {

        String typeS = null;
        try {
            String typeJsonS = freObjects[1].getAsString();
            Map map = new Gson().fromJson(typeJsonS, Map.class);
            Object type = map.get("type");
            typeS = type.toString();
        }catch (Exception e){
            sendMessageF("权限报错", "0:"+e.toString());
            return;
        }

        onRealGetPermission(typeS);
    }

    /**
     * A "2" event means the permission was already held or the OS is below API 23, where
     * permissions are granted at install. `PermissionActivity` sends "1" or "0" for a runtime
     * request. The event code is "权限" followed by the type.
     */
    private void onRealGetPermission(String type) {
        if(type==null)
            return;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendMessageF("权限"+type, "2");
            return;
        }else if(MContext.getActivity().checkSelfPermission(type)== PackageManager.PERMISSION_GRANTED){
            sendMessageF("权限"+type, "2");
            return;
        }


        LogF("ANE开始申请权限"+type);
        try {
            Intent intent = new Intent();
            // The request runs in a separate activity because the permission result is delivered
            // to that activity's callback.
            intent.setClass(MContext.getActivity(), PermissionActivity.class);
            intent.putExtra("type",type);

            MContext.getActivity().startActivity(intent);

        } catch (Exception e) {
            sendMessageF("权限报错",e.toString());
        }

    }


    /**
     * 打印指定包签名证书的公钥
     * @param context
     */
    public void CheckSignature(Context context) {
            // Logs, at debug level, the public key of one fixed installed package's signing
            // certificate.
            byte[] sign = getSign(context);
            String publickey = getPublicKey(sign);
            Log.d("CheckSignature","publickey = " + publickey);
    }

    /**
     * Scans all installed packages and returns the first signature of the matching one, or null if
     * none match.
     */
    private byte[] getSign(Context context) {
        List<PackageInfo> apps = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_SIGNATURES
        );

        for (PackageInfo packageinfo : apps) {
            if (packageinfo.packageName.equals("com.example.resign_test")) {
                return packageinfo.signatures[0].toByteArray();
            }

        }
        return null;
    }

    private static String getPublicKey(byte[] bytes) {
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Parses the bytes as a DER X.509 certificate; a parse failure returns null.
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            PublicKey publicKey = cert.getPublicKey();

            return publicKey.toString();
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    private FREObject onGet留海范围() {
        // Returns null on API 26+ and an empty string below it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            return null;
        }
        try {
            return FREObject.newObject("");
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null on success or the exception text on an `IOException`. `createDirectory` makes
     * the parent first. A directory at the target path is deleted (only possible when empty) so a
     * file can take its place. `FileOutputStream` truncates, so old content is replaced.
     */
    public String writeToTXT(String dirPath, String info) {
        createDirectory(dirPath);
        File file=new File(dirPath);
        if(file.isDirectory()){
            file.delete();
            file=new File(dirPath);
        }
        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);//获取文件输出流
            OutputStreamWriter osw = new OutputStreamWriter(fos);//创建OutputStreamWriter
            BufferedWriter bw = new BufferedWriter(osw);
            try {
                bw.write(info);//将内容写入文件中
            } finally {
                bw.close();
            }
        } catch (IOException e) {
            LogF("写入uuid文件报错");
            return e.toString();
        }
        return null;
    }

    public String readFromTXT(String dirPath) {
        // A missing file yields an empty string; read errors yield null.
        StringBuilder sb = new StringBuilder("");
        File file=new File(dirPath);
        if (file.exists()) {
            LogF("uuid文件存在！");
            try {

                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined without separators, so "ab\ncd" reads back as "abcd".
                        sb.append(line);
                    }
                } finally {
                    br.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return  null;
            } catch (IOException e) {
                e.printStackTrace();
                return  null;
            }
        }
        return sb.toString();
    }

    public void createDirectory(String path) {
        String dirstr = path;
        // Any dot in the path marks it as a file path, cut after the last slash. For example,
        // "/sdcard/UUID/.tidusuid" gives "/sdcard/UUID/". A path without a dot is created whole as
        // a directory.
        if (-1 != path.indexOf(".")) {
            dirstr = path.substring(0, path.lastIndexOf("/") + 1);
        }
        File dir = new File(dirstr);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

}
