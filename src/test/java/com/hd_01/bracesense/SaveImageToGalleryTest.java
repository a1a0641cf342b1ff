/*
 * Robolectric tests that boot MainActivity, fetch the SaveImageToGallery plug-in from Cordova's
 * plug-in manager, and call its actions through a callback that queues each PluginResult. Results
 * are read back from that queue, and the helper waits only for saveImage. Inserts and updates go
 * to a shadow content resolver, and the image bytes land in one captured stream. Each test grants
 * or denies READ_MEDIA_IMAGES before calling, because the expected answers depend on it.
 */
package com.hd_01.bracesense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.view.ViewGroup;

import com.example.SaveImageToGallery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and drives the plug-in that its own PluginManager loaded. */
@RunWith(RobolectricTestRunner.class)
public class SaveImageToGalleryTest {
    /**
     * Uri the tests expect the first MediaStore insert to return; start() binds its output stream
     * to written.
     */
    private static final String SAVED = "content://media/external_primary/images/media/1";
    /**
     * getStatus() returns the status as an ordinal, so OK is kept as an int to compare against it.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();

    /**
     * A blocking queue, so that a saveImage result sent after execute returns can be awaited in
     * call().
     */
    private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private MainActivity activity;
    private CordovaPlugin plugin;
    private ShadowContentResolver resolver;
    /**
     * Return value of the last execute(); false means the plug-in did not recognise the action.
     */
    private boolean handled;

    @Before
    public void start() throws Exception {
        // setup() drives create, start and resume, so onCreate has already loaded the start page
        // and the plug-ins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view sits in a CordovaActivity field that is not visible from this package, so
        // reflection is the way to reach its plug-in manager.
        java.lang.reflect.Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugin = ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("SaveImageToGallery");
        resolver = shadowOf(activity.getContentResolver());
        // Any openOutputStream on SAVED now writes into written, which is how the tests see the
        // saved bytes.
        resolver.registerOutputStream(Uri.parse(SAVED), written);
    }

    private PluginResult call(String action, Object... args) throws Exception {
        // A null web view is enough here because sendPluginResult is overridden to queue results
        // instead of forwarding them.
        handled = plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        // saveImage may answer after execute returns, so this blocks up to ten seconds. Other
        // actions are read without waiting, so null means nothing was sent yet.
        return action.equals("saveImage") ? results.poll(10, TimeUnit.SECONDS) : results.poll();
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    private ContentValues inserted() {
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void appShowsTheStartPageAndLoadsThePlugin() {
        // Runs the work posted to the main thread, so the web view has received its URL.
        ShadowLooper.idleMainLooper();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("https://localhost/index.html", shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
        assertTrue(plugin instanceof SaveImageToGallery);
    }

    @Test
    public void savesADataUrlIntoTheAlbum() throws Exception {
        grant();
        // The start of the PNG signature plus three filler bytes; the plug-in must write the
        // decoded data URL bytes unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        JSONObject options = new JSONObject().put("albumName", "Braces").put("fileName", "scan.png");
        PluginResult result = call("saveImage", "data:image/png;base64," + Base64.getEncoder().encodeToString(png), options);

        assertEquals("图片已保存: " + SAVED, result.getStrMessage());
        assertArrayEquals(png, written.toByteArray());
        ContentValues values = inserted();
        assertEquals("scan.png", values.getAsString(Media.DISPLAY_NAME));
        assertEquals("scan.png", values.getAsString(Media.TITLE));
        assertEquals("image/png", values.getAsString(Media.MIME_TYPE));
        assertEquals("Pictures/Braces", values.getAsString(Media.RELATIVE_PATH));
        // The row is inserted with the pending flag set, and the first update clears it.
        assertEquals(1, (int) values.getAsInteger(Media.IS_PENDING));
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(Media.IS_PENDING));
    }

    @Test
    public void namesTheImageAndAlbumByDefault() throws Exception {
        grant();
        assertEquals(OK, call("saveImage", "data:image/png;base64,AQID", new JSONObject()).getStatus());
        // The default name is eight digits, underscore, six digits, underscore, one to three
        // digits, ending in .png for a PNG data URL.
        assertTrue(inserted().getAsString(Media.DISPLAY_NAME).matches("\\d{8}_\\d{6}_\\d{1,3}\\.png"));
        assertEquals("Pictures/我的相册", inserted().getAsString(Media.RELATIVE_PATH));
    }

    @Test
    public void savesAFileAsJpeg() throws Exception {
        grant();
        File file = new File(activity.getCacheDir(), "scan.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real encoded bitmap on disk, so the plug-in has something it can decode from a
            // path.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The second save gets the next insert Uri, so that one is bound to written as well.
        resolver.registerOutputStream(Uri.parse(SAVED.replace('1', '2')), written);
        for (String path : new String[] {"file://" + file, file.getPath()}) {
            // Cleared so that each pass checks only its own output.
            written.reset();
            assertEquals(OK, call("saveImage", path, new JSONObject()).getStatus());
            // The first two bytes must be the JPEG start-of-image marker. Masking with 0xFF stops
            // the signed bytes from sign-extending, so 0xFF and 0xD8 give 0xFF00 | 0xD8 = 0xFFD8.
            assertEquals(0xFFD8, (written.toByteArray()[0] & 0xFF) << 8 | written.toByteArray()[1] & 0xFF);
        }
        // A PNG file is re-encoded, so the MIME type and the extension are the JPEG ones.
        assertEquals("image/jpeg", inserted().getAsString(Media.MIME_TYPE));
        assertTrue(inserted().getAsString(Media.DISPLAY_NAME).endsWith(".jpg"));
    }

    @Test
    public void refusesWithoutPermissionOrImage() throws Exception {
        // Neither the missing permission nor unparseable data may reach the content resolver, as
        // checked below.
        assertEquals("没有保存图片的权限，请先请求权限", call("saveImage", "data:image/png;base64,AQID", new JSONObject()).getStrMessage());
        grant();
        assertEquals("无效的图片数据", call("saveImage", "not an image", new JSONObject()).getStrMessage());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void checksThePermission() throws Exception {
        // The answer is a bare 0 or 1 flag for whether READ_MEDIA_IMAGES is held.
        assertEquals("0", call("checkPermission").getMessage());
        grant();
        assertEquals("1", call("checkPermission").getMessage());
    }

    @Test
    public void requestsThePermission() throws Exception {
        grant();
        assertEquals("已拥有权限", call("requestPermission").getStrMessage());
        // When the permission is already held, no system request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The permission is withdrawn again so that each request below goes to the system.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The system's answers: a cancelled request (no data), a denial, a grant.
        Intent[] answers = {null, answer(PackageManager.PERMISSION_DENIED), answer(PackageManager.PERMISSION_GRANTED)};
        String[] said = {"权限被拒绝", "权限被拒绝", "权限已授予"};
        for (int i = 0; i < answers.length; i++) {
            // Nothing comes back until the system answers, so the queue is still empty.
            assertNull(call("requestPermission"));
            assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            // The request is issued as an activity started for result. Handing its intent back
            // with the answer makes the activity dispatch the permission result, which is read
            // from the extras set by answer().
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answers[i]);
            // The answer arrives during receiveResult, so polling without waiting finds it.
            assertEquals(said[i], results.poll().getStrMessage());
        }
    }

    /**
     * Builds the result intent the system would send, pairing READ_MEDIA_IMAGES with the given
     * grant code.
     */
    private static Intent answer(int grant) {
        return new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.READ_MEDIA_IMAGES})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant});
    }

    @Test
    public void rejectsAnUnknownAction() throws Exception {
        assertEquals("不支持的方法: share", call("share").getStrMessage());
        // An unknown action still sends an error result, yet execute reports it as unhandled.
        assertFalse(handled);
    }
}
