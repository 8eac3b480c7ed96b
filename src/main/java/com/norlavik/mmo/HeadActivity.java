/*
 * Lets a Unity game pick a square avatar image. Unity starts this activity with the savePath and
 * nodePath extras, and a chooser dialog offers the camera or the gallery; on Android 6 and later
 * the needed permission is checked or requested first. The camera writes straight to SavePath,
 * while a gallery pick is resolved to a file path, and either image then goes to the Crop
 * library's square cropper, which writes to SavePath. A successful crop is re-encoded as JPEG in
 * place and announced with UploadLoadHead; most cancels and failures send OnCancelChoose instead.
 */
package com.norlavik.mmo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.soundcloud.android.crop.Crop;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint({"UseCheckPermission", "SimpleDateFormat"})
public class HeadActivity extends Activity {

    public static final int VERSION = 1; // 版本 : 1

    static final String TAG = "unitysdk";

    static final int OPEN_CANCEL = 0; // 取消选择

    // Request codes passed to startActivityForResult and matched in onActivityResult; OPEN_CROP is
    // also handed to the cropper.
    static final int OPEN_CAMERA = 1; // 打开相机

    static final int OPEN_PHOTO = 2; // 打开相册

    static final int OPEN_CROP = 3; // 裁剪

    private final static String IMAGE_TYPE = "image/*";

    // Filesystem path from the savePath extra. The camera writes here, the cropper writes here,
    // and SaveCrop replaces it with the compressed JPEG.
    private String SavePath = "";

    // Unity game object, from the nodePath extra, that receives every UnitySendMessage callback.
    private String GameObjectName = "";

    // Held so onDestroy can dismiss the chooser if the activity ends while it is still showing.
    private AlertDialog dialog = null;

    Context mContext = null;

    private String cameraStr = "android.permission.CAMERA";

    private String storageStr = "android.permission.READ_EXTERNAL_STORAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Both extras must be set by the launcher; a missing one leaves its field null.
        SavePath = this.getIntent().getStringExtra("savePath");
        GameObjectName = this.getIntent().getStringExtra("nodePath");
        // The chooser appears at once; no content view is set here.
        this.ChooseCustomHead();
    }

    public void ChooseCustomHead() {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(HeadActivity.this);
                // A back press or outside tap cancels the dialog, which reports a cancel to Unity
                // and closes.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        OnCancelChoose();
                    }
                });

                final String[] items = new String[]{"拍照", "相册"};
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int n) {
                        // Index n follows the items array: 0 is the camera entry and 1 the gallery
                        // entry.
                        switch (n) {
                            case 0:
                                OnClickOpenCamera();
                                break;

                            case 1:
                                OnClickOpenPhoto();
                                break;
                        }
                    }
                });

                dialog = builder.show();
            }
        });
    }

    void OnClickOpenCamera() {
        // Below API 23 permissions are granted at install, so the camera opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // android 6 动态权限
            OpenCamera("", "");
        } else {
            if (CheckHasPermission(this.cameraStr)) {
                Log.e(TAG, "camera true");
                OpenCamera("", "");
            } else {
                // The trailing "1" becomes the request code. After a grant,
                // onRequestPermissionsResult calls this method again, and by then the check
                // passes.
                this.ApplyPermission(new String[]{this.cameraStr, "1"});
            }
        }
    }

    public void OpenCamera(String file, String num) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The test is strictly greater than M, so API 24 and up pass a FileProvider content Uri
        // under packageName + ".provider"; API 23 and below pass a file Uri.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Log.e(TAG, "Build.VERSION.SDK_INT > 23");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    mContext,
                    this.getApplicationContext().getPackageName() + ".provider",
                    new File(SavePath)));
            /**
             * 给目标程序临时授权
             * 授予目标应用临时权限
             */
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SavePath)));
        }
        Log.e(TAG, "OpenCamera");
        // The photo itself is expected at SavePath, and OnChooseCamera reads it from there.
        startActivityForResult(intent, OPEN_CAMERA);
    }

    void OnClickOpenPhoto() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // android 6 动态权限
            OpenPhoto("", "");
        } else {
            if (CheckHasPermission(this.storageStr)) {
                OpenPhoto("", "");
            } else {
                // Same pattern as the camera: after a grant, OnSwitchPermissionYes re-enters this
                // method.
                this.ApplyPermission(new String[]{this.storageStr, "1"});
            }
        }
    }

    public void OpenPhoto(String file, String num) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // Limits the picker to images in external MediaStore; the chosen item's Uri comes back in
        // the result data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_TYPE);
        startActivityForResult(intent, OPEN_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Backing out of the camera, gallery or crop screen always reports a cancel to Unity and
        // closes.
        if (resultCode == Activity.RESULT_CANCELED) {
            OnCancelChoose();
            return;
        }

        switch (requestCode) {

            case OPEN_CAMERA:
                OnChooseCamera();
                break;

            case OPEN_PHOTO:
                OnChoosePhoto(data);
                break;

            case OPEN_CROP:
                // A crop result other than RESULT_OK falls through to default and counts as a
                // cancel.
                if (resultCode == Activity.RESULT_OK) {
                    SaveCrop();
                    break;
                }
            default:
                OnCancelChoose();
                break;
        }
    }

    void OnCancelChoose() {
        // The payload is empty; the method name alone tells Unity the choice was abandoned.
        UnityPlayer.UnitySendMessage(GameObjectName, "OnCancelChoose", "");
        this.finish();
    }

    void OnChooseCamera() {
        // Source and output are the same file, so the cropped square overwrites the camera photo.
        CutHead(SavePath, SavePath);
    }

    void OnChoosePhoto(Intent intent) {
        ContentResolver contentResolver = getContentResolver();
        Uri data = intent.getData(); // 获取选中图片的Uri
        Log.e(TAG, data.getPath());
        // Reads the DATA column to get a filesystem path, because CutHead builds file Uris from
        // paths.
        Cursor cursor = contentResolver.query(data, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            CutHead(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)), SavePath);
        } else {
            // With no row there is no path to crop, so the activity closes without messaging
            // Unity.
            this.finish();
        }
        if (cursor != null) cursor.close();
    }

    void CutHead(String source, String out) {
        Uri sourceUri = Uri.fromFile(new File(source)), outUri = Uri.fromFile(new File(out));
        // asSquare fixes a 1:1 aspect, and the result returns to onActivityResult with OPEN_CROP.
        Crop.of(sourceUri, outUri).asSquare().start(this, OPEN_CROP);
    }

    void SaveCrop() {
        File filePhoto = new File(SavePath);
        // No output file means the crop produced nothing, so it is reported as a cancel.
        if (!filePhoto.exists()) {
            OnCancelChoose();
            return;
        }

        Bitmap bm = BitmapFactory.decodeFile(SavePath);
        ByteArrayOutputStream baos = CompressImage(bm);

        filePhoto.delete();
        try (FileOutputStream fos = new FileOutputStream(filePhoto)) {
            fos.write(baos.toByteArray());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            OnCancelChoose();
            return;
        }

        // Unity is told only after the write succeeds, so it can read the finished JPEG from
        // SavePath.
        UnityPlayer.UnitySendMessage(GameObjectName, "UploadLoadHead", "");
        this.finish();
    }

    /**
     * 存储进行压缩处理
     */
    private ByteArrayOutputStream CompressImage(Bitmap bm) {
        int options = 100;
        // Store the bitmap into output stream(no compress)
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality starts at 100 and drops by 10 per pass, with the stream reset each time,
        // until the size in whole kilobytes is 500 or less. Because of integer division, 513,023
        // bytes (500) stops while 513,024 (501) retries; a 700 KB first pass retries at 90, then
        // 80.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Compress by loop
        while ((baos.toByteArray().length / 1024) > 500) {
            // Clean up os
            baos.reset();
            // interval 10
            options -= 10;
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        return baos;
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    /**
     * 权限通过
     */
    void OnSwitchPermissionYes(String str) {
        // str has the form requestCode&permission&true. For example,
        // "1&android.permission.CAMERA&true" gives data[0] "1" and data[1] the camera permission,
        // which reopens the camera flow.
        String[] data = str.split("&");
        switch (data[0]) {
            // Code 0 only re-enters the camera flow.
            case "0":
                switch (data[1]) {
                    case "android.permission.CAMERA":
                        OnClickOpenCamera();
                        break;
                    default:
                        break;
                }
                break;
            case "1":
                switch (data[1]) {
                    case "android.permission.CAMERA":
                        OnClickOpenCamera();
                        break;
                    case "android.permission.READ_EXTERNAL_STORAGE":
                        OnClickOpenPhoto();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * 权限未通过
     */
    void OnSwitchPermissionNo(String str) {

        // Same layout as in OnSwitchPermissionYes, reached only when the permission is denied with
        // no rationale to show.
        String[] data = str.split("&");
        switch (data[0]) {
            case "0":
                switch (data[1]) {
                    // A camera denial under code 0 does nothing here.
                    case "android.permission.CAMERA":
                        break;
                    case "android.permission.READ_EXTERNAL_STORAGE":
                        // Each message array has exactly five entries, which OnNeedPermissionNo
                        // requires.
                        this.OnNeedPermissionNo(new String[]{"提示", "应用需要读写权限，不授权将无法使用相关功能，是否开启权限？", "取消", "前往设定", ""});
                        break;
                }
                break;
            case "1":
                switch (data[1]) {
                    case "android.permission.CAMERA":
                        this.OnNeedPermissionNo(new String[]{"提示", "应用需要相机权限，不授权将无法使用相关功能，是否开启权限？", "取消", " 前往设定", ""});
                        break;
                    case "android.permission.READ_EXTERNAL_STORAGE":
                        this.OnNeedPermissionNo(new String[]{"提示", "应用需要读写权限，不授权将无法使用相关功能，是否开启权限？", "取消", "前往设定", ""});
                        break;
                }
                break;
        }
    }

    public void OnNeedPermissionNo(final String[] params) {

        /**
         * params 规则
         * params   [0] 标题
         * params   [1] 内容
         * params   [2] 取消
         * params   [3] 前往设定
         * params   [4] 自定义数据
         */
        if (params.length < 5) {
            Log.e(TAG, "params.length < 5");
            return;
        }

        // Indexes count back from the end. A five-entry array maps the title to 0, the message to
        // 1, the cancel label to 2 and the settings label to 3, leaving 4 unused; a longer array
        // uses its last five entries.
        new AlertDialog.Builder(this)
                .setCancelable(false) // 不可点击外部取消
                .setTitle(params[params.length - 5])
                .setMessage(params[params.length - 4])

                .setNegativeButton(params[params.length - 3], new DialogInterface.OnClickListener() {   // 取消
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes without any Unity message.
                        finish();
                    }
                })

                .setPositiveButton(params[params.length - 2], new DialogInterface.OnClickListener() {   // 前往设定
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the general system Settings screen, then closes this activity.
                        Intent mIntent = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(mIntent);
                        finish();
                    }
                })

                .show();
    }


    /**
     * 检测是否有权限
     * @return true:有权限；false:无权限
     */
    public boolean CheckHasPermission(String permission) {

        if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 申请权限
     */
    public void ApplyPermission(String[] str) {
        // The last entry of str is the request code as a decimal string and the rest are
        // permission names, so {CAMERA, "1"} requests CAMERA with code 1. str needs at least two
        // entries for permissions[0] to exist.
        String[] permissions = new String[str.length - 1];
        for (int i = 0; i < str.length - 1; i++) {
            permissions[i] = str[i];
        }

        Log.e(TAG, "permissions[0]: " + permissions[0]);

        // anroid 6.0 申请权限，返回会被捕获到 onRequestPermissionsResult
        ActivityCompat.requestPermissions(
                this,
                permissions,
                Integer.parseInt(str[str.length - 1])); /* 回调编号 */
    }

    /**
     *
     * @param requestCode   首次申请权限时，传递进来的值（对应是回调编号）
     * @param permissions   申请的权限
     * @param grantResults  权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { /* 仅在用户点击完权限后调用 */
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions.length == 0) { // An interrupted request returns empty arrays; it counts as a cancel.
            OnCancelChoose();
            return;
        }

        // Only the first permission drives the later dispatch, since each request here asks for
        // one.
        String str = requestCode + "&" + permissions[0];
        Log.e(TAG, str);
        StringBuilder mb = new StringBuilder();
        for (String permission : permissions) {
            Log.e(TAG, "permissions  : " + permission);
            mb.append(permission + "\r\n");
            Log.e(TAG, "permissions  : " + mb.toString());
        }

        boolean refus = false;
        // A single denial marks the whole request as refused.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                refus = true;
                break;
            }
        }

        if (refus) {
            Log.e(TAG, "OnPermissionBack false: " + permissions[0]);
            // The request was declined but may be asked again, so the activity just closes with no
            // dialog and no Unity message.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) { /* 只是拒绝了，可再次申请 */
                str = str + "&" + "false";
                this.finish();
            } else { /* 不再提醒 */
                // Further requests would be denied without asking, so a dialog offers the Settings
                // screen.
                this.OnSwitchPermissionNo(str);
            }
        } else {
            Log.e(TAG, "OnPermissionBack true");
            str = str + "&" + "true";
            // Re-enters the open flow for the granted permission.
            this.OnSwitchPermissionYes(str);
        }
    }
}
