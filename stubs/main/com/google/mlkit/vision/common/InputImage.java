/*
 * Stand-in for ML Kit's InputImage: an on-device recognizer cannot run on this machine, so the
 * image is only remembered by its file; the text recognizer stand-in reads that file's sidecar.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class InputImage {
    private final File file;

    private InputImage(File file) { this.file = file; }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File file = new File(uri.getPath());
        if (!file.isFile()) throw new FileNotFoundException(uri.toString());
        return new InputImage(file);
    }

    /** The image file this input was made from. */
    public File file() { return file; }
}
