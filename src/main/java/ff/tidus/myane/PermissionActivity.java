/*
 * Asks the user for one runtime permission named by the "type" intent extra, mapping "电话" to
 * CALL_PHONE. `MyFun.onRealGetPermission` starts it. It reports through `MyFun.sendMessageF` with
 * code "权限" plus the name: "1" on grant, "0" when the user cancels. On denial it shows a dialog
 * that offers the settings screen or a retry.
 */
package ff.tidus.myane;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class PermissionActivity extends Activity {

    /**
     * The permission actually requested and checked.
     */
    String Type;
    /**
     * Chooses the negative button label in alertForWrong; noF gets the choice made for its dialog.
     */
    Boolean first=true;
    AlertDialog alert;

    /**
     * Runs on every start, including the return from the settings screen. A grant made there is
     * then detected and the activity finishes; otherwise the request is made again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");

        if(type.equals("电话")){
            Type = Manifest.permission.CALL_PHONE;
        }else{
            Type=type;
        }

        if (checkSelfPermission(Type) == PackageManager.PERMISSION_GRANTED){
            finish();
            MyFun.sendMessageF("权限" + type, "1");
        }else{
            requestPermissions(new String[]{Type},1);
        }
    }

    private void alertForWrong(){
        AlertDialog.Builder builder=new AlertDialog.Builder(PermissionActivity.this).setTitle("无法获取权限")
                .setMessage("您是否禁止了获取进入应用所需的必要权限呢？请在【设置】-【应用】-【权限】中给予本程序手机权限。");
        builder.setPositiveButton("前往设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                okF();
            }
        });
        String noStr="直接获取";
        // The first dialog shows "取消", which cancels. Later ones show "直接获取", which requests
        // again. `okF` resets the flag, so the dialog after visiting settings offers cancel again.
        final boolean cancel=first;
        if(first){
            noStr="取消";
            first=false;
        }

        builder.setNegativeButton(noStr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noF(cancel);
            }
        });

        builder.setCancelable(false);

        // Replaces the dialog that okF reopened, so dialogs are not stacked.
        if(alert!=null){
            alert.dismiss();
        }
        alert = builder.create();
        alert.show();
    }
    private void okF(){
        Intent myIntent = new Intent();
        myIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        myIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(myIntent);

        // Reopens the dialog behind the settings screen so the user sees it on return.
        first=true;
        alertForWrong();
    }
    /**
     * `cancel` is the flag captured when the dialog was built, not the current value of `first`.
     */
    private void noF(boolean cancel){
        if(cancel){
            destroyF();
            MyFun.sendMessageF("权限" + Type, "0");
        }else {
            requestPermissions(new String[]{Type}, 1);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Rechecks the live permission state instead of reading `grantResults`.
        if (checkSelfPermission(Type) == PackageManager.PERMISSION_GRANTED){
            destroyF();
            MyFun.sendMessageF("权限" + Type, "1");
        }else{
            alertForWrong();
        }
    }

    private void destroyF() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        // Dismissing here stops a showing dialog from outliving the activity window.
        if(alert!=null){
            alert.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Logs under this activity's tag, then forwards to the AIR log event.
     */
    private void LogF(String msg){
        Log.v("mLOG：",msg);
        MyFun.LogF(msg);
    }
}
