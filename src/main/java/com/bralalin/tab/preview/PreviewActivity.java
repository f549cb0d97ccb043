/*
 * Shows a live GL preview of the paths passed in the launch intent and lets the user pick an
 * effect, then one of its color variants, to apply to that preview. Effect names come from
 * effects.json under the storage root. Each effect's params.txt supplies the variant buttons, and
 * clicking one sends the choice to the renderer. The Next button swaps the effect panel for an
 * edit panel with save and share actions. Export runs through the renderer, then a worker thread
 * copies the result to the album, and the main handler reports it. savedFile caches that album
 * copy until a new variant is applied.
 */
package com.bralalin.tab.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.Picasso;
import com.app.base.lib.event.bus.EventBusHelper;
import com.bralalin.tab.R;
import com.bralalin.tab.event.RefreshEvent;
import com.bralalin.tab.event.ExitEvent;
import com.bralalin.tab.transform.RoundedTransform;
import com.bralalin.tab.analytics.Analytics;
import com.bralalin.tab.util.Logger;
import com.bralalin.tab.util.MediaUtils;
import com.bralalin.tab.util.DisplayUtils;
import com.bralalin.tab.util.FileUtils;
import com.bralalin.tab.util.StorageUtils;
import com.bralalin.tab.filter.DouziConfig;
import com.bralalin.tab.ui.BaseActivity;
import com.bralalin.tab.ui.DouziAlertDialog;
import com.bralalin.tab.widget.DouziProgressView;
import com.bralalin.tab.widget.LinearSpacesItemDecoration;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreviewActivity extends BaseActivity {

    @BindView(R.id.gl_surface_view)
    GLSurfaceView mGLSurfaceView;

    @BindView(R.id.effect_recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.effect_sub_container)
    LinearLayout mSubContainer;

    @BindView(R.id.layout_edit)
    ViewGroup mLayoutEdit;

    @BindView(R.id.layout_effects)
    ViewGroup mLayoutEffects;

    @BindView(R.id.douzi_progress_view)
    DouziProgressView mDouziProgressView;

    /**
     * Draws the preview on the GL thread and performs export; the same instance serves both, so
     * export uses whatever effect was last applied.
     */
    private EffectRenderer renderer;
    private EffectAdapter effectAdapter;
    /**
     * Album copy of the last export. Null means the current effect has not been saved. It is
     * written from the worker thread in processResult and cleared by applySubEffect.
     */
    private File savedFile;
    /**
     * True from onCreate until the window first gains focus. While it is true, selectEffect builds
     * variant buttons without clicking one, because onWindowFocusChanged does that click after a
     * delay.
     */
    private boolean firstFocus = false;

    /**
     * The extra key must match the one read in onCreate.
     */
    public static void start2(Context context, String[] paths) {
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra("extra_strings", paths);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        firstFocus = true;
        ButterKnife.bind(this);

        mDouziProgressView.setProgress(0);
        mDouziProgressView.setStrokeWidth(DisplayUtils.dpToPx(5));
        Intent intent = getIntent();
        String[] filterInputs = intent.getStringArrayExtra("extra_strings");
        // A missing or empty extra becomes a one-element array holding a single space, so the
        // renderer never receives null or zero-length input.
        if (filterInputs == null || filterInputs.length == 0) {
            filterInputs = new String[] { " " };
        }

        renderer = new EffectRenderer(mGLSurfaceView, filterInputs);

        // GLSurfaceView requires the client version to be set before setRenderer; calling it
        // afterwards throws.
        mGLSurfaceView.setEGLContextClientVersion(2);
        mGLSurfaceView.setRenderer(renderer);

        // The adapter must exist before loadEffects, because setData and selectItem run through it
        // into selectEffect.
        effectAdapter = new EffectAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mRecyclerView.addItemDecoration(new LinearSpacesItemDecoration(DisplayUtils.dpToPx(15), 0));
        mRecyclerView.setAdapter(effectAdapter);

        // Hides the WeChat share row when that app is missing, so onClickWeixin cannot be reached
        // there.
        if (!MediaUtils.isWeixinInstalled(this)) {
            findViewById(R.id.edit_weixin_layout).setVisibility(View.GONE);
        }

        loadEffects();
    }

    private void loadEffects() {
        try {
            // The file is read as a JSON array of effect directory names. Only a
            // JsonSyntaxException is caught here; any other failure propagates out of onCreate.
            String[] effects = new Gson().fromJson(new FileUtils().readText(StorageUtils.getRootPath() + "/effects.json"), String[].class);
            effectAdapter.setData(StorageUtils.getRootPath(), effects);
            // Example: ["a","b"] shows two icons and selects "a", which reads root/a/params.txt.
            // This happens during onCreate while firstFocus is still true, so no variant is
            // clicked yet.
            if (effects != null && effects.length > 0) {
                effectAdapter.selectItem(effects[0]);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            effectAdapter.setData(StorageUtils.getRootPath(), null);
        }
    }

    private void selectEffect(String rootPath, String effectName) {
        DouziConfig effect = null;
        try {
            // A parse error leaves effect null, and showSubEffects then leaves the variant row
            // empty.
            effect = new Gson().fromJson(new FileUtils().readText(rootPath+"/"+effectName+"/params.txt"), DouziConfig.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        showSubEffects(rootPath+"/"+effectName, effect);
        // After the first focus, switching effects applies its first variant at once through a
        // simulated click, which also marks that variant activated.
        if (!firstFocus && mSubContainer.getChildCount() > 0) {
            mSubContainer.getChildAt(0).performClick();
        }
    }

    private void showSubEffects(final String path, final DouziConfig effect) {
        // The row is cleared before the null checks, so buttons from the previous effect never
        // remain under a new one.
        mSubContainer.removeAllViews();
        if (effect == null) return;

        DouziConfig.Colors[] subEffects = effect.colors;
        if (subEffects == null || subEffects.length <= 0) return;

        for (int i=0; i<subEffects.length; i++) {
            final DouziConfig.Colors subEffect = subEffects[i];
            final View itemView = LayoutInflater.from(this).inflate(R.layout.item_sub_effect, mSubContainer, false);
            ImageView icon = itemView.findViewById(R.id.item_effect_icon);
            // Each listener captures its own index; the loop variable cannot be used inside the
            // anonymous class.
            final int colorIndex = i;
            // Each variant's icon file is resolved relative to the effect directory.
            Picasso.with(this).load(new File(path+"/"+subEffect.iconBackImage))
                    .transform(new RoundedTransform(DisplayUtils.dpToPx(3)))
                    .into(icon);
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Row highlighting is updated even when applyEffect reports failure.
                    applySubEffect(path, effect, colorIndex);

                    int c = mSubContainer.getChildCount();
                    for (int i=0; i<c; i++ ) {
                        mSubContainer.getChildAt(i).setActivated(false);
                    }
                    itemView.setActivated(true);

                }

            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Equal weights with wrap_content split the row's spare width evenly among the
            // buttons.
            params.weight = 1;
            mSubContainer.addView(itemView, params);
        }
    }

    private void applySubEffect(String path, DouziConfig effect, int colorIndex) {
        // Only a successful apply clears the status and savedFile, so the next save or share
        // re-exports with the new look.
        if (renderer.applyEffect(effect, colorIndex, path, new FileUtils())) {
            showStatus(null, false);
            savedFile = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once per activity. After 300 ms it clicks the first variant of whichever effect is
        // selected at that moment.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            showStatus(null, false);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSubContainer.getChildCount() > 0) {
                        mSubContainer.getChildAt(0).performClick();
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key behaves exactly like the on-screen back icon.
        onClickBack();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // Runs on the main thread and resets the status text and the progress ring to their idle
        // state.
        hideStatus();
        mDouziProgressView.setProgress(0);
    }

    @OnClick(R.id.iv_edit_back)
    void onClickBack() {
        // From the edit panel, back returns to the effect panel. Only from the effect panel does
        // it finish the activity.
        if(mLayoutEffects.getVisibility() == View.VISIBLE){
            finish();
        }else{
            mLayoutEffects.setVisibility(View.VISIBLE);
            mLayoutEdit.setVisibility(View.GONE);
            findViewById(R.id.iv_edit_next).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_edit_new).setVisibility(View.GONE);
        }

    }

    @OnClick(R.id.iv_edit_next)
    void onClickNext(){
        mLayoutEffects.setVisibility(View.GONE);
        mLayoutEdit.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_edit_next).setVisibility(View.GONE);
        findViewById(R.id.iv_edit_new).setVisibility(View.VISIBLE);
        // Records which effect was active when the user moved on to saving.
        Analytics.trackEventWithParam("GenerateWithMagic", "MagicName", renderer.getEffectName());
    }

    @OnClick(R.id.iv_edit_new)
    void onClickNew(){
        // With nothing saved, the user must confirm before the screen closes and ExitEvent is
        // posted. With a saved file, both happen at once.
        if (savedFile == null) {
            new DouziAlertDialog.Builder(this)
                    .setMessage(R.string.alert_not_save_video)
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(R.string.common_restart, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                            EventBusHelper.post(new ExitEvent());
                        }
                    })
                    .create().show();
        } else {
            finish();
            EventBusHelper.post(new ExitEvent());
        }
    }

    @OnClick(R.id.edit_save)
    void onClickSave() {
        Analytics.trackEvent("TouchSaveButton");
        // The argument selects the branch taken in handleResult.
        exportVideo(0);
    }

    @OnClick(R.id.edit_more)
    void onClickMore() {
        Analytics.trackEvent("TouchMoreButton");
        exportVideo(1);
    }

    @OnClick(R.id.edit_weixin)
    void onClickWeixin() {
        Analytics.trackEvent("TouchShareButton");
        new DouziAlertDialog.Builder(this)
                .setMessage(R.string.alert_share_to_wx)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_positive, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        exportVideo(2);
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    // actionType: 0 = save, 1 = share via other apps, 2 = share to WeChat
    private void exportVideo(final int actionType) {
        // If the cached album file still exists, rendering is skipped and the result goes straight
        // to handleResult with a full ring.
        File file = savedFile;
        if (file != null && file.exists()) {
            mDouziProgressView.setProgress(100);
            mDouziProgressView.showDone(2);

            handleResult(file, actionType);
        } else {
            showStatus(null, false);

            // onProgress and onError post their UI work to the main handler. onSuccess hands off
            // to processResult, which starts its own thread.
            renderer.startExport(new EffectRenderer.RenderListener() {
                int lastProgress = 0;
                long lastTime = 0L;
                @Override
                public void onProgress(final float progress) {
                    // Throttles updates to steps of more than one percent. Example: after 11, a
                    // value of 11.9 is skipped and 12.3 posts 12. The first update needs a value
                    // above 1.0.
                    if (progress - lastProgress > 1.0f) {
                        final int current = lastProgress = (int)progress;
                        Logger.log("progress: " + progress);
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                mDouziProgressView.setProgress(current);
                                // The ring updates on every posted step, but the status text
                                // changes at most once per 200 ms.
                                if (System.currentTimeMillis() - lastTime > 200) {
                                    lastTime = System.currentTimeMillis();
                                    showStatus(String.format(getString(R.string.save_state_processing), current), false);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onSuccess(File output) {
                    // Success is logged with error code 0 so it shares an event with the failure
                    // codes.
                    Analytics.trackEventWithParam("GenerateMovieRes", "ErrorCode", 0);
                    processResult(output, actionType);
                }

                @Override
                public void onError(final int code) {
                    Analytics.trackEventWithParam("GenerateMovieRes", "ErrorCode", code);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideStatus();

                            mDouziProgressView.setProgress(0);
                            // The renderer's code is shown in the failure text.
                            showMessage(String.format(getString(R.string.save_state_failed), code));
                        }
                    });
                }
            });
        }
    }

    private void processResult(final File output, final int actionType) {
        new Thread() {
            @Override
            public void run() {
                // Copying to the album happens off the main thread. savedFile is set before the UI
                // is notified, so a quick second tap can reuse the copy.
                final File albumFile = MediaUtils.saveToAlbum(PreviewActivity.this, output);
                savedFile = albumFile;
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        hideStatus();
                        handleResult(albumFile, actionType);
                    }
                });
            }
        }.start();
    }

    private void handleResult(File albumFile, int actionType) {
        // Success needs a non-null file that exists on disk; otherwise the ring drops back to 0.
        boolean success = albumFile != null && albumFile.exists();
        Analytics.trackEventWithParam("SaveToAlbumRes", "ErrorCode", success);
        if (success) {
            mDouziProgressView.setProgress(100);
            mDouziProgressView.showDone(2);
        } else {
            mDouziProgressView.setProgress(0);
        }
        switch (actionType) {
            case 0:
                if (success)
                    showMessage(getString(R.string.save_state_success));
                else {
                    // The album step yields no code, so a failed save is reported as -1.
                    showMessage(String.format(getString(R.string.save_state_failed), -1));
                }
                break;
            case 1:
                // Short-circuiting means sharing is never attempted for a missing file, and either
                // failure shows the same message.
                if (!success || !MediaUtils.shareToOthers(this, albumFile)) {
                    showMessage(getString(R.string.share_state_failed));
                }
                break;
            case 2:
                if (!success || !MediaUtils.shareToWeixin(this, albumFile)) {
                    showMessage(getString(R.string.share_state_failed));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards activity pause and resume to the renderer, which owns the GL view's lifecycle.
        renderer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        renderer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // finish and onDestroy both release the renderer, so release runs more than once on a
        // normal close.
        renderer.release();
    }

    @Override
    public void finish() {
        super.finish();
        renderer.release();
    }

    /**
     * Horizontal list of effect icons. selectedName decides which row is drawn activated.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectViewHolder> {

        Context context;
        String[] effectNames;
        String rootPath;
        String selectedName;

        public EffectAdapter(Context context) {
            this.context = context;
        }

        public void setData(String root, String[] data) {
            effectNames = data;
            rootPath = root;

            notifyDataSetChanged();
        }

        public void selectItem(final String name) {
            selectedName = name;

            // Rebinding all rows moves the highlight before the variants of the new effect are
            // loaded.
            notifyDataSetChanged();
            selectEffect(rootPath, name);
        }

        public EffectViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false);
            return new EffectViewHolder(itemView);
        }

        public void bindHolder(EffectViewHolder holder, int position) {
            // Each effect's icon is read from icon.png inside its directory under rootPath.
            final String name = effectNames[position];
            Picasso.with(context).load(new File(rootPath+"/"+name+"/icon.png"))
                    .transform(new RoundedTransform(DisplayUtils.dpToPx(3)))
                    .into(holder.icon);

            if (selectedName != null && selectedName.equals(name)) {
                holder.itemView.setActivated(true);
            } else {
                holder.itemView.setActivated(false);
            }

            // The listener is replaced on every bind because holders are reused for other
            // positions.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(name);
                }
            });
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public int getItemCount() {
            // Null data, including the parse-error case in loadEffects, yields an empty list.
            return effectNames == null ? 0 : effectNames.length;
        }
    }

    private class EffectViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;

        public EffectViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.item_effect_icon);
        }
    }

}
