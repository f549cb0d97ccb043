// Stand-in for the GL effect renderer and video encoder, which are not rebuilt here: each frame
// only clears the surface, and an export writes the input files' bytes in order into one file.
package com.bralalin.tab.preview;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.bralalin.tab.filter.DouziConfig;
import com.bralalin.tab.util.FileUtils;
import com.bralalin.tab.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EffectRenderer implements GLSurfaceView.Renderer {

    public interface RenderListener {
        void onProgress(float progress);

        void onSuccess(File output);

        void onError(int code);
    }

    private final GLSurfaceView surfaceView;
    private final String[] inputs;
    private String effectName;
    private File output;

    public EffectRenderer(GLSurfaceView surfaceView, String[] inputs) {
        this.surfaceView = surfaceView;
        this.inputs = inputs;
    }

    /** False for no effect or a colour index outside its colors. */
    public boolean applyEffect(DouziConfig effect, int colorIndex, String effectPath, FileUtils fileUtils) {
        if (effect == null || effect.colors == null || colorIndex < 0 || colorIndex >= effect.colors.length) {
            return false;
        }
        effectName = new File(effectPath).getName();
        Logger.log("apply " + effectName + " colour " + colorIndex);
        surfaceView.requestRender();
        return true;
    }

    public String getEffectName() {
        return effectName;
    }

    /** Writes the output on its own thread; onError(-1) when an input or the output fails. */
    public void startExport(final RenderListener listener) {
        new Thread() {
            @Override
            public void run() {
                File file = new File(surfaceView.getContext().getCacheDir(), "export_" + System.currentTimeMillis() + ".mp4");
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int i = 0; i < inputs.length; i++) {
                        FileUtils.copy(new FileInputStream(inputs[i]), out);
                        listener.onProgress(100f * (i + 1) / inputs.length);
                    }
                } catch (IOException e) {
                    Logger.log("export failed: " + e);
                    file.delete();
                    listener.onError(-1);
                    return;
                }
                output = file;
                Logger.log("exported " + file + ": " + file.length() + " bytes");
                listener.onSuccess(file);
            }
        }.start();
    }

    public void onResume() {
        surfaceView.onResume();
    }

    public void onPause() {
        surfaceView.onPause();
    }

    /** Deletes the last export's output; a second call finds nothing left. */
    public void release() {
        if (output != null) {
            output.delete();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
