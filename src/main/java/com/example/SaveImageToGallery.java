/*
 * Saves an image, passed as a data URL or a local file path, into the device's shared picture
 * collection and reports the resulting content URI to JavaScript through Cordova callbacks.
 * execute routes three actions. Saving checks the version-dependent permission first, then decodes
 * the input and writes it through MediaStore on Cordova's thread pool. Requesting permission
 * stores the callback in a field, so that onRequestPermissionResult, which Cordova calls later,
 * can answer it; a second request made before the result arrives replaces the stored callback.
 */
package com.example;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveImageToGallery extends CordovaPlugin {

    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Set only by the requestPermission action, before requestPermission runs, and read both there
     * and when the permission result comes back.
     */
    private CallbackContext permissionCallback;
    
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_PNG = "image/png";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "saveImage":
                // 处理参数 - 第一个参数是图片数据，第二个是选项对象
                String imageData = args.getString(0);
                // The options object is required: getJSONObject throws when the second argument is
                // absent, so callers pass at least an empty object.
                JSONObject options = args.getJSONObject(1);
                saveImageToGallery(imageData, options, callbackContext);
                return true;
                
            case "checkPermission":
                checkPermission(callbackContext);
                return true;
                
            case "requestPermission":
                this.permissionCallback = callbackContext;
                requestPermission();
                return true;
                
            default:
                callbackContext.error("不支持的方法: " + action);
                return false;
        }
    }

    private void saveImageToGallery(String imageData, JSONObject options, final CallbackContext callbackContext) {
        // Checked on the calling thread before any work is queued, so a refused save writes
        // nothing.
        if (!hasSavePermission()) {
            callbackContext.error("没有保存图片的权限，请先请求权限");
            return;
        }

        // 在后台线程执行，避免阻塞UI线程
        cordova.getThreadPool().execute(() -> {
            try {
                byte[] imageBytes = parseImageData(imageData);
                if (imageBytes == null) {
                    callbackContext.error("无效的图片数据");
                    return;
                }

                // Bytes starting with 0xFF 0xD8 are treated as JPEG; anything else is labeled PNG.
                // File paths are always re-encoded as JPEG by parseImageData, so they always take
                // the jpg branch.
                boolean jpeg = imageBytes.length > 1 && imageBytes[0] == (byte) 0xFF && imageBytes[1] == (byte) 0xD8;

                // 获取保存选项
                String albumName = options.optString("albumName", "我的相册");
                // The millisecond remainder ranges from 0 to 999 and is not zero-padded, so a
                // remainder of 7 yields the suffix _7.
                String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + 
                                 "_" + (System.currentTimeMillis() % 1000) + (jpeg ? ".jpg" : ".png");
                
                // 检查选项中是否指定了文件名
                fileName = options.optString("fileName", fileName);

                // 使用 MediaStore API 保存图片
                Uri imageUri = saveImageUsingMediaStore(cordova.getContext(), imageBytes, fileName, albumName, jpeg ? MIME_TYPE_JPEG : MIME_TYPE_PNG);
                
                if (imageUri != null) {
                    callbackContext.success("图片已保存: " + imageUri.toString());
                } else {
                    callbackContext.error("保存图片失败");
                }

            } catch (Exception e) {
                // Catches insert, write and Base64 decoding failures alike; a null exception
                // message is concatenated as the text null.
                callbackContext.error("保存失败: " + e.getMessage());
            }
        });
    }

    /**
     * Inserts a MediaStore row, then streams the bytes into it. On Android 10+ the row goes under
     * Pictures/albumName and is marked pending while writing; below 10 albumName is not used.
     */
    private Uri saveImageUsingMediaStore(Context context, byte[] imageBytes, String fileName, String albumName, String mimeType) throws IOException {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.TITLE, fileName);

        // Android 10+ 需要设置相对路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + albumName);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }

        // 获取内容 URI
        Uri collection = MediaStore.Images.Media.getContentUri(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_EXTERNAL);

        Uri imageUri = resolver.insert(collection, values);

        if (imageUri == null) {
            throw new IOException("无法插入图片到媒体库");
        }

        try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
            if (outputStream == null) {
                throw new IOException("无法打开输出流");
            }
            outputStream.write(imageBytes);
        } catch (IOException e) {
            // Removes the just-inserted row so a failed write leaves no empty entry, then rethrows
            // to the caller's catch.
            resolver.delete(imageUri, null, null);
            throw e;
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing first makes the update touch only IS_PENDING, which makes the finished
                // image visible.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(imageUri, values, null, null);
            }
        }

        return imageUri;
    }

    private byte[] parseImageData(String imageData) throws IOException {
        // 处理 Base64 数据
        if (imageData.startsWith("data:image/")) {
            // Takes the text after the first comma, e.g. "data:image/png;base64,iVBOR..." yields
            // "iVBOR...".
            String base64Data = imageData.split(",")[1];
            return Base64.decode(base64Data, Base64.DEFAULT);
        }
        
        // 处理文件路径
        if (imageData.startsWith("/") || imageData.startsWith("file://")) {
            String filePath = imageData.replace("file://", "");
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, stream);
                return stream.toByteArray();
            }
        }
        
        // Reached for unrecognized prefixes and for files BitmapFactory cannot decode.
        return null;
    }

    private boolean hasSavePermission() {
        // Android 13+ needs READ_MEDIA_IMAGES, 10 to 12 need nothing under scoped storage, and
        // older versions need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            return cordova.hasPermission(Manifest.permission.READ_MEDIA_IMAGES);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
            return true; // Scoped Storage 不需要写入权限
        } else {
            return cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void checkPermission(CallbackContext callbackContext) {
        boolean hasPermission = hasSavePermission();
        // Always succeeds, sending the integer 1 or 0 instead of an error.
        callbackContext.success(hasPermission ? 1 : 0);
    }

    private void requestPermission() {
        if (hasSavePermission()) {
            permissionCallback.success("已拥有权限");
            return;
        }

        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 不需要写入权限
            permissions = new String[0];
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }

        // The answer arrives asynchronously in onRequestPermissionResult, which uses
        // permissionCallback.
        cordova.requestPermissions(this, PERMISSION_REQUEST_CODE, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && permissionCallback != null) {
            // An empty result array counts as denied, and a single non-granted entry makes the
            // whole request denied.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            
            if (granted) {
                permissionCallback.success("权限已授予");
            } else {
                permissionCallback.error("权限被拒绝");
            }
        }
    }
}
