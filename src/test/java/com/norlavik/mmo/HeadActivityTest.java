/*
 * Drives HeadActivity under Robolectric through every path: the camera or album chooser,
 * permission requests and denials, the camera, gallery-pick and crop results, and the final
 * recompression of the head image. Each test starts a fresh activity whose savePath is head.jpg in
 * the app's files directory and whose nodePath is "HeadNode". Tests feed results by calling
 * onActivityResult or onRequestPermissionsResult directly instead of running other apps. Outcomes
 * are read from started intents, the latest dialog, the file on disk and the messages UnityPlayer
 * logs under its tag.
 */
package com.norlavik.mmo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.soundcloud.android.crop.CropImageActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeadActivityTest {

    /**
     * Tests grant these through the shadow application, so clicking a chooser item goes straight
     * to the camera or picker intent instead of a permission request.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    /**
     * Only compared as a Uri in the crop intent; no file is ever written at this path.
     */
    private static final String PICKED = "/sdcard/DCIM/picked.jpg";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passed as savePath; writeImage fills it, and tests read its size and dimensions back after a
     * crop or recompression.
     */
    private final File save = new File(app.getFilesDir(), "head.jpg");

    /** Stands in for the gallery's store: row 7 holds PICKED in its DATA column. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores projection, selection and order and always returns a cursor with the single DATA
         * column; only the ID 7 gets a row, so ID 8 yields zero rows, which
         * pickedUriWithNoRowFinishesSilently relies on.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if ("7".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{PICKED});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private HeadActivity start() {
        Intent intent = new Intent(app, HeadActivity.class)
                .putExtra("savePath", save.getPath())
                .putExtra("nodePath", "HeadNode");
        // setup runs create, start and resume, and idling afterwards runs work posted to the main
        // looper, so the chooser is already showing when a test gets the activity.
        HeadActivity activity = Robolectric.buildActivity(HeadActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // This is the newest dialog, so after a settings prompt it is no longer the chooser;
        // assertSame on it proves that no dialog was added.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the game's object received, as the Unity stand-in logs it. */
    private static List<String> sent() {
        // The logged text has the form object.method(message), so an empty message gives, for
        // example, "HeadNode.OnCancelChoose()"; entries build up across every activity started in
        // one test.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static IntentForResult next(Activity activity) {
        // Removes the intent from the shadow's queue, so two calls return two successive intents,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Writes a noisy picture to savePath as a JPEG of quality 100. */
    private void writeImage(int width, int height) throws IOException {
        int[] pixels = new int[width * height];
        // The fixed seed gives the same pixels on every run.
        Random random = new Random(42);
        for (int i = 0; i < pixels.length; i++) {
            // Forcing the top byte to 0xff makes every pixel opaque; random noise compresses
            // badly, so the JPEG is large for its size.
            pixels[i] = random.nextInt() | 0xff000000;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(save)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    @Test
    public void startShowsChooser() {
        start();
        assertTrue(dialog().isShowing());
        // Camera is index 0 and album index 1, which the other tests rely on when they click
        // items.
        assertArrayEquals(new CharSequence[]{"拍照", "相册"}, shadowOf(dialog()).getItems());
    }

    @Test
    public void cancellingChooserReportsCancel() {
        HeadActivity activity = start();
        dialog().cancel();
        idle();
        // Cancelling the chooser sends one message with an empty argument and closes the screen.
        assertEquals(List.of("HeadNode.OnCancelChoose()"), sent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePhotoOpensCameraThenSquareCropOfSavePath() {
        shadowOf(app).grantPermissions(CAMERA);
        HeadActivity activity = start();
        shadowOf(dialog()).clickOnItem(0);

        IntentForResult camera = next(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(HeadActivity.OPEN_CAMERA, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.norlavik.mmo.provider", output.getAuthority());

        // Null data is enough for a camera result: the crop's source is savePath itself, as the
        // next assertions check.
        activity.onActivityResult(HeadActivity.OPEN_CAMERA, Activity.RESULT_OK, null);
        IntentForResult crop = next(activity);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(HeadActivity.OPEN_CROP, crop.requestCode);
        // Source and output are the same file, so the crop overwrites the camera's picture in
        // place, with a 1:1 aspect ratio.
        assertEquals(Uri.fromFile(save), crop.intent.getData());
        assertEquals(Uri.fromFile(save), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(1, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.intent.getIntExtra("aspect_y", 0));
    }

    @Test
    public void cropScreenWritesSquareImage() throws Exception {
        // A 600 by 400 source is not square, so a square result shows the crop really ran.
        writeImage(600, 400);
        HeadActivity activity = start();
        activity.onActivityResult(HeadActivity.OPEN_CAMERA, Activity.RESULT_OK, null);

        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, next(activity).intent).setup().get();
        // The crop box is prepared on a background thread; done does nothing until it is there.
        for (int i = 0; i < 250 && !crop.isFinishing(); i++) {
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            // 250 tries of 20 ms bound the wait to about five seconds of sleep; idling runs
            // whatever the background work posted to the main thread.
            Thread.sleep(20);
            idle();
        }
        // Fails if the loop ran out before done took effect.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the dimensions; an unreadable file leaves them at -1,
        // where the equality alone would pass, hence the check that width is positive.
        BitmapFactory.decodeFile(save.getPath(), bounds);
        assertTrue(bounds.outWidth > 0);
        assertEquals(bounds.outWidth, bounds.outHeight);
    }

    @Test
    public void pickFromAlbumCropsThePickedRowsFile() {
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(app).grantPermissions(STORAGE);
        HeadActivity activity = start();
        shadowOf(dialog()).clickOnItem(1);

        IntentForResult pick = next(activity);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(HeadActivity.OPEN_PHOTO, pick.requestCode);

        // The last segment "7" selects the row holding PICKED, so the crop reads that file while
        // still writing to savePath.
        activity.onActivityResult(HeadActivity.OPEN_PHOTO, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = next(activity);
        assertEquals(HeadActivity.OPEN_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(new File(PICKED)), crop.intent.getData());
        assertEquals(Uri.fromFile(save), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void pickedUriWithNoRowFinishesSilently() {
        Robolectric.setupContentProvider(Gallery.class, "media");
        HeadActivity activity = start();
        // ID 8 gives an empty cursor: no crop starts, nothing is sent, and the activity just
        // finishes.
        activity.onActivityResult(HeadActivity.OPEN_PHOTO, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertTrue(activity.isFinishing());
        assertNull(next(activity));
        assertTrue(sent().isEmpty());
    }

    @Test
    public void savingCropRecompressesUnder500KiBAndReportsUpload() throws Exception {
        // 1000 by 1000 noise at quality 100 gives a large file for the crop result to shrink.
        writeImage(1000, 1000);
        long before = save.length();
        HeadActivity activity = start();

        // A successful crop with the file present triggers recompression before the upload
        // message.
        activity.onActivityResult(HeadActivity.OPEN_CROP, Activity.RESULT_OK, null);

        assertTrue(save.length() < before);
        // Integer division rounds down, so anything below 501 × 1024 = 513,024 bytes passes;
        // 513,023 bytes gives 500.
        assertTrue(save.length() / 1024 <= 500);
        // The recompressed file must still be a decodable image, not just a smaller one.
        assertNotNull(BitmapFactory.decodeFile(save.getPath()));
        assertEquals(List.of("HeadNode.UploadLoadHead()"), sent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noCropFileBackingOutOrCropErrorReportsCancel() {
        // Three cases: a crop reported OK with no file at savePath, a cancelled camera, and a crop
        // returning an unknown code, 404; each must report a cancel.
        int[][] results = {{HeadActivity.OPEN_CROP, Activity.RESULT_OK},
                {HeadActivity.OPEN_CAMERA, Activity.RESULT_CANCELED}, {HeadActivity.OPEN_CROP, 404}};
        for (int[] result : results) {
            // Clears the logs so each case's sent() holds only its own message.
            ShadowLog.clear();
            HeadActivity activity = start();
            activity.onActivityResult(result[0], result[1], null);
            assertEquals(List.of("HeadNode.OnCancelChoose()"), sent());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void missingPermissionIsRequestedAndGrantOpensAlbum() {
        HeadActivity camera = start();
        // No permission is granted here, so clicking camera asks for CAMERA with request code 1
        // instead of opening the camera.
        shadowOf(dialog()).clickOnItem(0);
        PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // An interrupted request comes back with empty arrays and counts as a cancel.
        camera.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(List.of("HeadNode.OnCancelChoose()"), sent());
        assertTrue(camera.isFinishing());

        HeadActivity album = start();
        shadowOf(dialog()).clickOnItem(1);
        request = shadowOf(album).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // Robolectric records the permission request as a started-for-result intent; next() takes
        // it off the queue, so the later next() sees the picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(album).intent.getAction());

        // Granted in the package state as well, so it matches the result arrays passed next.
        shadowOf(app).grantPermissions(STORAGE);
        album.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, next(album).intent.getAction());
    }

    @Test
    public void deniedWithRationaleFinishesSilently() {
        // With a rationale to show, a denial only closes the screen: no new dialog, no message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        HeadActivity activity = start();
        AlertDialog chooser = dialog();
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        // Same object means the denial opened no dialog of its own.
        assertSame(chooser, dialog());
        assertTrue(sent().isEmpty());
    }

    @Test
    public void deniedForGoodOffersSettings() {
        HeadActivity camera = start();
        // Rationale is off by default, so this denial counts as permanent and brings up the
        // settings prompt.
        camera.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("提示", shadowOf(dialog()).getTitle().toString());
        // The message depends on which permission was denied: one text for CAMERA, another for
        // READ_EXTERNAL_STORAGE.
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("相机权限"));
        assertEquals("取消", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Compared after trimming, since the label may be padded with spaces.
        assertEquals("前往设定", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().trim());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Settings opens with a plain startActivity, so it is read from the started-activity
        // queue, not the for-result one.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
        assertTrue(camera.isFinishing());

        HeadActivity album = start();
        album.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("读写权限"));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(album).getNextStartedActivity());
        assertTrue(album.isFinishing());
        // Neither the settings button nor cancel sends anything to the game.
        assertTrue(sent().isEmpty());
    }

    @Test
    public void needPermissionNoUsesTheLastFiveStrings() {
        HeadActivity activity = start();
        AlertDialog chooser = dialog();
        // Four strings are too few: no dialog appears, so the chooser is still the latest.
        activity.OnNeedPermissionNo(new String[]{"title", "text", "no", "yes"});
        assertSame(chooser, dialog());

        // With six strings, the title, message, negative and positive labels come from indexes 1
        // to 4.
        activity.OnNeedPermissionNo(new String[]{"extra", "title", "text", "no", "yes", "data"});
        idle();
        assertEquals("title", shadowOf(dialog()).getTitle().toString());
        assertEquals("text", shadowOf(dialog()).getMessage().toString());
        assertEquals("no", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("yes", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
