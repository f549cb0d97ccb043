/*
 * Robolectric tests drive PreviewActivity as a user would. setUp writes an effects folder under
 * StorageUtils.getRootPath(), with effects.json listing three names, params for two of them and
 * two small input files. Each test launches the screen through start2, taps views, then checks
 * visibility, activation, toasts, started intents, album files and logs. Export and album work run
 * off the main thread, so await polls while draining the main looper. The test instance is
 * subscribed to ExitEvent on the default bus between setUp and tearDown.
 */
package com.bralalin.tab.preview;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;

import com.app.base.lib.event.bus.EventBusHelper;
import com.bralalin.tab.R;
import com.bralalin.tab.event.ExitEvent;
import com.bralalin.tab.event.RefreshEvent;
import com.bralalin.tab.transform.RoundedTransform;
import com.bralalin.tab.util.DisplayUtils;
import com.bralalin.tab.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    /**
     * The same folder the screen reads its effects from, so files written here are what it lists.
     */
    private final File root = new File(StorageUtils.getRootPath());
    /**
     * The same path MediaUtils.saveToAlbum builds, so tests can count the copies it makes.
     */
    private final File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    /**
     * Filled by onExit; tests read it after each tap has been idled.
     */
    private final List<ExitEvent> exits = new ArrayList<>();
    private String[] inputs;
    /**
     * Replaced by each launch, so a test that launches twice checks only the second screen.
     */
    private ActivityController<PreviewActivity> controller;
    private PreviewActivity activity;

    @Implements(GLSurfaceView.class)
    public static class CountingSurface extends ShadowGLSurfaceView {
        int pauses, resumes;

        @Implementation
        protected void onPause() {
            pauses++;
        }

        @Implementation
        protected void onResume() {
            resumes++;
        }
    }

    @Before
    public void setUp() throws IOException {
        // effects.json lists a, b and c, but only a and b get params, so c covers an effect with
        // no params file.
        write("effects.json", "[\"a\", \"b\", \"c\"]");
        // Two colours for a make two icons in its colour row; the icon images themselves are never
        // written.
        write("a/params.txt", "{\"colors\": [{\"iconBackImage\": \"1.png\"}, {\"iconBackImage\": \"2.png\"}]}");
        write("b/params.txt", "{\"colors\": [{\"iconBackImage\": \"3.png\"}]}");
        // EffectRenderer.startExport copies the inputs in order, so an export of these two files
        // holds "abcdef".
        inputs = new String[] {write("in1", "abc").getPath(), write("in2", "def").getPath()};
        // The default bus is process-wide; tearDown unregisters so this instance doesn't keep
        // collecting events during later tests.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onExit(ExitEvent event) {
        exits.add(event);
    }

    private File write(String name, String text) throws IOException {
        File file = new File(root, name);
        // Creates folders such as a/ and b/ for nested names.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
        return file;
    }

    /** Starts the screen as the app does, through start2 from another activity. */
    private void launch(String[] paths, boolean focus) {
        // start2 needs an activity to start from; the Intent it records on this plain activity
        // builds the screen, so the screen receives exactly the extras start2 sets.
        Activity home = Robolectric.buildActivity(Activity.class).create().get();
        PreviewActivity.start2(home, paths);
        controller = Robolectric.buildActivity(PreviewActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Tests that pass false can give focus later; focus starts a 300 ms delayed apply of the
        // first colour.
        if (focus) {
            controller.windowFocusChanged(true);
        }
        // Running the looper for 300 ms covers that delay, so with focus the first colour is
        // already applied when the test begins its checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        activity = controller.get();
    }

    private void click(View view) {
        view.performClick();
        // Runs whatever the click posted to the main looper before the test checks the result.
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void clickDialog(int button) {
        // Taps BUTTON_POSITIVE or BUTTON_NEGATIVE on the most recently shown dialog.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /** Waits for the export and album threads, running what they post. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives up silently after 250 rounds of 20 ms, about 5 seconds; the asserts that follow
        // then fail with the real state.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Worker threads deliver their results as posts to the main looper, which runs them
            // only when idled here.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Opens the edit panel, taps a save or share button, then waits until a toast or a started
     * activity shows the outcome.
     */
    private void save(int button) throws InterruptedException {
        click(R.id.iv_edit_next);
        click(button);
        // Peek leaves the started intent in place for the test to read.
        await(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(activity).peekNextStartedActivity() != null);
    }

    private boolean activated(ViewGroup list, int index) {
        return list.getChildAt(index).isActivated();
    }

    private int progress() {
        // Reads the private field directly, because DouziProgressView has no getter for it.
        return ReflectionHelpers.getField(activity.mDouziProgressView, "progress");
    }

    @Test
    public void openBindsViewsAndHidesAbsentWeixin() {
        launch(inputs, false);
        assertEquals(View.VISIBLE, activity.mLayoutEffects.getVisibility());
        // No extra packages are installed by default, so the row for WEIXIN_PACKAGE is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.edit_weixin_layout).getVisibility());
    }

    @Test
    public void noInputsMakeTheExportFailWithItsCode() throws InterruptedException {
        // Null paths reach the screen as the no-inputs case, which the test expects to end in
        // error -1 with the ring left at 0.
        launch(null, true);
        save(R.id.edit_save);
        assertEquals("Save failed (error -1)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, progress());
    }

    @Test
    public void listsEffectsSpacedWithFirstActivated() {
        launch(inputs, false);
        // Three rows, although only a and b have params, so c is still listed.
        assertEquals(3, activity.mRecyclerView.getChildCount());
        assertTrue(activated(activity.mRecyclerView, 0));
        assertFalse(activated(activity.mRecyclerView, 1));
        View first = activity.mRecyclerView.getChildAt(0);
        // The gap between the first item's right edge and the second item's left edge is the
        // decoration's 15 dp left offset.
        assertEquals(DisplayUtils.dpToPx(15), activity.mRecyclerView.getChildAt(1).getLeft() - first.getRight());
        // Two icons for a, the first effect, which starts out activated.
        assertEquals(2, activity.mSubContainer.getChildCount());
    }

    @Test
    public void missingOrBadEffectsJsonLeavesListEmpty() throws IOException {
        // First a missing file, then a JSON object where an array is expected; both must leave the
        // effect list empty.
        new File(root, "effects.json").delete();
        launch(inputs, true);
        assertEquals(0, activity.mRecyclerView.getAdapter().getItemCount());
        write("effects.json", "{\"a\": 1}");
        launch(inputs, true);
        assertEquals(0, activity.mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void choosingEffectActivatesItAndAppliesItsFirstColour() {
        launch(inputs, true);
        click(activity.mRecyclerView.getChildAt(1));
        assertFalse(activated(activity.mRecyclerView, 0));
        assertTrue(activated(activity.mRecyclerView, 1));
        // b has one colour, so its row shows one icon, and that icon is activated.
        assertEquals(1, activity.mSubContainer.getChildCount());
        assertTrue(activated(activity.mSubContainer, 0));
    }

    @Test
    public void badOrMissingParamsLeaveColourRowEmpty() throws IOException {
        // b's params become an array where an object is expected, and c has none. Tapping a in
        // between shows the row is cleared even after holding icons.
        write("b/params.txt", "[1]");
        launch(inputs, true);
        click(activity.mRecyclerView.getChildAt(1));
        assertEquals(0, activity.mSubContainer.getChildCount());
        click(activity.mRecyclerView.getChildAt(0));
        click(activity.mRecyclerView.getChildAt(2));
        assertEquals(0, activity.mSubContainer.getChildCount());
    }

    @Test
    public void firstFocusAppliesFirstColourAfterDelayThenTapsApply() {
        // Launched without focus so the delayed apply starts only when focus arrives below.
        launch(inputs, false);
        controller.windowFocusChanged(true);
        // At 299 ms nothing is applied, and one more millisecond applies it, which pins the delay
        // at exactly 300 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(299));
        assertFalse(activated(activity.mSubContainer, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activated(activity.mSubContainer, 0));
        click(activity.mSubContainer.getChildAt(1));
        assertFalse(activated(activity.mSubContainer, 0));
        assertTrue(activated(activity.mSubContainer, 1));
    }

    @Test
    public void nextShowsEditPanelAndBackReturnsThenCloses() {
        launch(inputs, true);
        click(R.id.iv_edit_next);
        assertEquals(View.GONE, activity.mLayoutEffects.getVisibility());
        assertEquals(View.VISIBLE, activity.mLayoutEdit.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_edit_next).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_edit_new).getVisibility());
        // Analytics.trackEventWithParam logs through Logger's tag, so the effect name passed to it
        // can be found in the log.
        assertTrue(ShadowLog.getLogsForTag("Tab").stream().anyMatch(l -> l.msg.equals("event GenerateWithMagic MagicName=a")));
        click(R.id.iv_edit_back);
        assertEquals(View.VISIBLE, activity.mLayoutEffects.getVisibility());
        assertEquals(View.GONE, activity.mLayoutEdit.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_edit_next).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_edit_new).getVisibility());
        assertFalse(activity.isFinishing());
        // With the effect list showing again, back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveExportsToAlbumOnceUntilColourChanges() throws Exception {
        launch(inputs, true);
        save(R.id.edit_save);
        assertEquals("Saved to the album", ShadowToast.getTextOfLatestToast());
        assertEquals(100, progress());
        // Two inputs report progress of 50 and then 100, and either may be the last text shown.
        assertTrue(((TextView) activity.findViewById(R.id.status_text)).getText().toString().matches("Processing (50|100)%"));
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        // The album copy holds the inputs' bytes in order.
        assertEquals("abcdef", new String(Files.readAllBytes(saved[0].toPath()), UTF_8));

        ShadowToast.reset();
        // A second save with nothing changed shows the toast at once, without waiting, and adds no
        // file.
        click(R.id.edit_save);
        assertEquals("Saved to the album", ShadowToast.getTextOfLatestToast());
        assertEquals(1, album.listFiles().length);

        // Choosing another colour invalidates the last export, so the next save exports again.
        click(R.id.iv_edit_back);
        click(activity.mSubContainer.getChildAt(1));
        ShadowToast.reset();
        save(R.id.edit_save);
        // The timestamp prefix gives the second copy its own name.
        assertEquals(2, album.listFiles().length);
    }

    @Test
    public void failedAlbumSaveShowsSaveFailed() throws Exception {
        // A plain file where the Camera folder should be makes the copy fail, so saveToAlbum
        // returns null, which the screen reports as a save failure.
        album.getParentFile().mkdirs();
        album.createNewFile();
        launch(inputs, true);
        save(R.id.edit_save);
        assertEquals("Save failed (error -1)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, progress());
    }

    @Test
    public void moreSharesTheSavedVideoThroughAChooser() throws Exception {
        launch(inputs, true);
        save(R.id.edit_more);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream points to the album copy, not the export in the cache folder.
        assertEquals(Uri.fromFile(album.listFiles()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareThatNothingStartsShowsShareFailed() throws Exception {
        // With this set, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, so MediaUtils.start returns false.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch(inputs, true);
        save(R.id.edit_more);
        assertEquals("Share failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weixinConfirmsThenSharesToWeixin() throws Exception {
        // Installing a package with this name makes isWeixinInstalled true and shows its row.
        PackageInfo weixin = new PackageInfo();
        weixin.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
        launch(inputs, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_weixin_layout).getVisibility());
        click(R.id.iv_edit_next);
        click(R.id.edit_weixin);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling must start nothing: after time for any thread to run, the album folder still
        // doesn't exist.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertFalse(album.exists());

        click(R.id.edit_weixin);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Confirming exports, then sends the file straight to that package.
        assertEquals("com.tencent.mm", send.getPackage());
    }

    @Test
    public void newConfirmsUnsavedWorkAndClosesAtOnceAfterSave() throws Exception {
        launch(inputs, true);
        click(R.id.iv_edit_next);
        click(R.id.iv_edit_new);
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        click(R.id.iv_edit_new);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Confirming closes the screen and posts exactly one ExitEvent.
        assertTrue(activity.isFinishing());
        assertEquals(1, exits.size());

        launch(inputs, true);
        save(R.id.edit_save);
        // After a save there is no unsaved work, so New closes at once without a dialog and posts
        // a second ExitEvent.
        click(R.id.iv_edit_new);
        assertTrue(activity.isFinishing());
        assertEquals(2, exits.size());
    }

    @Test
    public void refreshEventHidesStatusAndResetsProgress() {
        launch(inputs, true);
        View status = activity.findViewById(R.id.status_text);
        // The status line is already showing right after launch.
        assertEquals(View.VISIBLE, status.getVisibility());
        activity.mDouziProgressView.setProgress(50);
        EventBusHelper.post(new RefreshEvent());
        // Checked right after posting, with no looper idle, so the screen must handle RefreshEvent
        // during the post itself.
        assertEquals(View.GONE, status.getVisibility());
        assertEquals(0, progress());
    }

    @Test
    @Config(shadows = CountingSurface.class)
    public void lifecycleReachesSurfaceAndFinishReleasesRenderer() throws Exception {
        launch(inputs, true);
        CountingSurface surface = Shadow.extract(activity.mGLSurfaceView);
        controller.pause().resume();
        assertEquals(1, surface.pauses);
        // setup already resumed once, so a pause and a resume give one pause and two resumes.
        assertEquals(2, surface.resumes);
        save(R.id.edit_save);
        File cache = activity.getCacheDir();
        // One export file in the cache folder after saving.
        assertEquals(1, cache.list((dir, name) -> name.endsWith(".mp4")).length);
        activity.finish();
        // finish releases the renderer, which deletes that export.
        assertEquals(0, cache.list((dir, name) -> name.endsWith(".mp4")).length);
        // Finishes the lifecycle so BaseActivity.onDestroy unregisters the screen from the default
        // bus.
        controller.pause().stop().destroy();
    }

    @Test
    public void unbindClearsBindingsOnlyOnce() {
        launch(inputs, false);
        // A second binding on the same decor view: unbind clears the fields and click listeners,
        // and unbinding twice throws.
        Unbinder binding = new PreviewActivity_ViewBinding(activity, activity.getWindow().getDecorView());
        binding.unbind();
        assertNull(activity.mRecyclerView);
        // performClick returns false when the view has no click listener left.
        assertFalse(activity.findViewById(R.id.iv_edit_next).performClick());
        assertThrows(IllegalStateException.class, binding::unbind);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedTransformClearsTheCorners() {
        // NATIVE graphics mode makes drawRoundRect write real pixels that getPixel can read.
        Bitmap square = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        Bitmap rounded = new RoundedTransform(6).transform(square);
        // With radius 6, the corner pixel lies outside the curve and stays transparent, while the
        // centre keeps the source's red.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(10, 10));
    }
}
