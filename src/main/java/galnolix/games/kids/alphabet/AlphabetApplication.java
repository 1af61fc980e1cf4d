/*
 * Starts Fresco once per process, before any activity is created, with the image pipeline's memory
 * chunks held in buffer memory.
 */
package galnolix.games.kids.alphabet;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Initialises Fresco before any layout inflates a SimpleDraweeView
 */
public class AlphabetApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .build());
    }
}
