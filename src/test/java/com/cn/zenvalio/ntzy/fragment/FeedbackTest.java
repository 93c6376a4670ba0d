/*
 * Exercises FeedbackFragment's form: tag toggles, the required reason and contact, a picture grid
 * whose last cell adds pictures, uploads, and the submit request. PictureSelector's picker is not
 * run. Instead, the helpers tap the add cell, check that the picker was started, and hand a file
 * straight to PictureSelectionConfig.listener as the picker would. Each picked file is uploaded at
 * once, so the server's answer must be queued before the pick, and the path it returns is what a
 * later submit sends.
 */
package com.cn.zenvalio.ntzy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.ntzy.AppTest;
import com.cn.zenvalio.ntzy.R;
import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import okhttp3.mockwebserver.RecordedRequest;

public class FeedbackTest extends AppTest {

    private FeedbackFragment screen;

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private RecyclerView grid() {
        return (RecyclerView) view(R.id.grid);
    }

    /**
     * Idles first so pending adapter changes are laid out; findViewHolderForAdapterPosition only
     * finds positions that have been laid out.
     */
    private View cell(int position) {
        idle();
        return grid().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Each call consumes one started intent, so a second call sees the next one, or null.
     */
    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** PictureSelector ignores an open within 800 ms of the last (by a clock the sandbox fakes). */
    private static void tapAgainLater() throws Exception {
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Zeroing the last click time lets the next open through. Clearing the listener makes
        // tapAdd's check prove that this tap set it.
        last.set(null, 0L);
        PictureSelectionConfig.listener = null;
    }

    /** Taps "+" and checks that PictureSelector's picker opens with a result listener. */
    private void tapAdd() throws Exception {
        tapAgainLater();
        // The add cell is always the last one, after any pictures.
        cell(grid().getAdapter().getItemCount() - 1).performClick();
        Intent picker = started();
        assertEquals(PictureSelectorWeChatStyleActivity.class.getName(), picker.getComponent().getClassName());
        assertNotNull(PictureSelectionConfig.listener);
    }

    /** Taps "+" with the storage permissions granted, then hands a file to the listener as the picker would. */
    private File pick() throws Exception {
        // Granting both permissions first makes the tap open the picker directly instead of asking
        // for them.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tapAdd();
        File file = File.createTempFile("pick", ".jpg");
        file.deleteOnExit();
        LocalMedia media = new LocalMedia();
        media.setPath(file.getAbsolutePath());
        media.setCompressPath(file.getAbsolutePath());
        media.setCompressed(true);
        PictureSelectionConfig.listener.onResult(Collections.singletonList(media));
        return file;
    }

    private File pickAndUpload(String serverPath) throws Exception {
        // Queued before the pick because the upload is sent as soon as the listener gets the file.
        answer("[\"" + serverPath + "\"]");
        File file = pick();
        RecordedRequest upload = request();
        assertTrue(upload.getPath().endsWith("/files/upload"));
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        assertTrue(upload.getBody().readUtf8().contains("filename=\"" + file.getName() + "\""));
        return file;
    }

    /** Tags toggle their style; empty reason or contact shows its tip; an HTTP error shows "网络不佳" and a submit again sends tags, text and pictures. */
    @Test
    public void submitSendsTagsTextAndPictures() throws Exception {
        screen = open(new FeedbackFragment());
        TextView price = (TextView) withText(view(R.id.floating), "价格不合理");
        price.performClick();
        assertEquals(Color.WHITE, price.getCurrentTextColor());
        // After these taps, "价格不合理" and "其他" are selected and "服务不好" is off again, which the
        // content asserted below reflects.
        withText(view(R.id.floating), "其他").performClick();
        withText(view(R.id.floating), "服务不好").performClick();
        withText(view(R.id.floating), "服务不好").performClick();
        assertTrue(Color.WHITE != ((TextView) withText(view(R.id.floating), "服务不好")).getCurrentTextColor());

        // The reason is checked before the contact, so this first tap shows only the reason's tip.
        view(R.id.button).performClick();
        assertTrue(dialogTexts().contains("请输入原因"));
        ((EditText) view(R.id.input)).setText("等太久");
        view(R.id.button).performClick();
        assertTrue(dialogTexts().contains("请输入联系方式"));
        ((EditText) view(R.id.phone)).setText("13800000000");

        pickAndUpload("/up/a.jpg");
        pickAndUpload("/up/b.jpg");
        // Two pictures plus the add cell.
        assertEquals(3, grid().getAdapter().getItemCount());

        error();
        view(R.id.button).performClick();
        request();
        // The screen stays after the HTTP error, so the same form can be submitted again.
        assertEquals("网络不佳", ShadowToast.getTextOfLatestToast());
        answer("null");
        view(R.id.button).performClick();
        JSONObject sent = new JSONObject(request().getBody().readUtf8());
        assertEquals("13800000000", sent.getString("mobile"));
        // The selected tags, then the reason, joined by "；"; the deselected tag is absent.
        assertEquals("价格不合理；其他；等太久", sent.getString("content"));
        // The server paths returned by the uploads, joined by ";", not the local files.
        assertEquals("/up/a.jpg;/up/b.jpg", sent.getString("picurl"));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        assertTrue(current() != screen);
    }

    /** Without the storage permissions "+" asks for them; a denial opens nothing, a grant opens the picker. */
    @Test
    public void addAsksPermissionsFirst() throws Exception {
        screen = open(new FeedbackFragment());
        // The first pass denies and the second grants. Each pass taps the add cell, which is cell
        // 0 while the grid holds no picture.
        for (int granted : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            tapAgainLater();
            cell(0).performClick();
            String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[1]);
            Intent request = started();
            // The permission request was started as an intent, so its result is delivered back
            // through receiveResult with the names and results extras, as the system would deliver
            // it.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted, granted}));
            idle();
        }
        Intent picker = started();
        assertEquals(PictureSelectorWeChatStyleActivity.class.getName(), picker.getComponent().getClassName());
        // The denial started nothing, so the one picker intent came from the grant.
        assertNull(started());
    }

    /** A tap on a picture previews it; a long press asks and deletes it; the "+" cell never deletes. */
    @Test
    public void pictureTapPreviewsLongPressDeletes() throws Exception {
        screen = open(new FeedbackFragment());
        File picked = pickAndUpload("/up/a.jpg");
        tapAgainLater();
        cell(0).performClick();
        Intent preview = started();
        assertEquals(PictureExternalPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview holds the one local file, not the server path it was uploaded to.
        assertEquals(1, preview.getParcelableArrayListExtra("previewSelectList").size());
        assertEquals(picked.getAbsolutePath(), ((LocalMedia) preview.getParcelableArrayListExtra("previewSelectList").get(0)).getPath());

        // Cell 1 is the add cell; a long press on it shows no dialog.
        cell(1).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());
        cell(0).performLongClick();
        assertTrue(dialogTexts().contains("确定删除吗？"));
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
        idle();
        // Only the add cell is left after the delete.
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    /** A refused upload shows the server's message and adds no picture. */
    @Test
    public void refusedUploadAddsNothing() throws Exception {
        screen = open(new FeedbackFragment());
        refuse("文件过大");
        pick();
        request();
        // The refusal's message is shown as the toast, and the grid keeps only the add cell.
        assertEquals("文件过大", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid().getAdapter().getItemCount());
    }
}
