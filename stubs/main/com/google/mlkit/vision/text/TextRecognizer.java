/*
 * Stand-in for ML Kit's on-device TextRecognizer, which cannot run on this machine. The text of
 * an image is the content of a sidecar file next to it ("<image>.txt"), so a run's own input
 * decides the result; an image without one has no recognized text.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextRecognizer implements AutoCloseable {
    private boolean closed;

    public Task<Text> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("Recognizer closed"));
        File sidecar = new File(image.file().getPath() + ".txt");
        try {
            return Tasks.forResult(new Text(sidecar.isFile()
                    ? new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8)
                    : ""));
        } catch (IOException failure) {
            return Tasks.forException(failure);
        }
    }

    @Override public void close() { closed = true; }
}
