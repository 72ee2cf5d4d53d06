/*
 * Runs once per process, when Android creates the application object and before any activity
 * exists, and hands Fresco a pipeline that decodes through byte-buffer memory chunks and the Java
 * transcoder.
 */
package com.dortazo.dravyaapp;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Initialises Fresco before any SimpleDraweeView inflates, using only its Java code paths.
 */
public class DravyaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first. The null argument leaves Fresco's Drawee configuration at its
        // defaults.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build(), null, false);
    }
}
