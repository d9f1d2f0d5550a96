/*
 * Shrinks receipt photos to a bounded size, saves them as JPEG, and builds one PDF from the stored
 * page JPEGs of a receipt. importPhoto runs load, then fixes the EXIF orientation, then calls
 * jpeg. pdf reads each page from ReceiptStore by receipt id and a 1-based page index, and embeds
 * the JPEG bytes unchanged. Both writers use AtomicFile: a failed write discards the new data and
 * leaves any earlier target file as it was.
 */
package com.melvetix.app.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AtomicFile;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ReceiptImages {
    /**
     * A first decode reads only the size. A power-of-two inSampleSize then keeps the decoded
     * longer side no larger than twice maxSide, and an exact scale finishes the job. Example with
     * maxSide 2300: an 8000x6000 photo gets sample 2 and decodes at 4000x3000, then scale 0.575
     * gives 2300x1725.
     */
    static Bitmap load(File file, int maxSide) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // A non-positive size means the bounds-only decode could not read the file.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("Das Foto konnte nicht gelesen werden.");
        int sample = 1;
        // The limit is 2 * maxSide, so the later filtered scale-down always starts from more
        // pixels than it keeps. 8000 > 4600 doubles the sample, and 4000 stops the loop.
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide * 2)
            sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(file.getPath(), bounds);
        if (source == null) throw new IOException("Das Foto konnte nicht gelesen werden.");
        // The scale is capped at 1, so a small image is returned as decoded and never enlarged.
        float scale = Math.min(1f, maxSide / (float) Math.max(source.getWidth(), source.getHeight()));
        if (scale >= 1f) return source;
        Bitmap smaller = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        // createScaledBitmap may hand back the same instance, so the source is recycled only when
        // a new bitmap was made.
        if (source != smaller) source.recycle();
        return smaller;
    }

    /**
     * Encodes at quality 87. The caller keeps ownership of image, which is not recycled here. A
     * false result from compress becomes an IOException.
     */
    static void jpeg(Bitmap image, File target) throws IOException {
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream output = atomic.startWrite();
        try {
            if (!image.compress(Bitmap.CompressFormat.JPEG, 87, output))
                throw new IOException("Foto konnte nicht gespeichert werden.");
            atomic.finishWrite(output);
        } catch (Exception exception) {
            atomic.failWrite(output);
            throw exception;
        }
    }

    /**
     * The orientation is read from the source file's EXIF data, because the decoded bitmap carries
     * none. Re-encoding stores upright pixels, so target needs no orientation tag.
     */
    static void importPhoto(File source, File target) throws IOException {
        Bitmap image = load(source, 2300);
        try {
            int orientation = new ExifInterface(source.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // ROTATE_270 is the same as rotating by -90. TRANSPOSE and TRANSVERSE first rotate and
            // then mirror horizontally. NORMAL and unknown values leave the identity matrix.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                default: break;
            }
            if (!matrix.isIdentity()) {
                Bitmap upright = Bitmap.createBitmap(
                        image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                // createBitmap can return its input, so the old bitmap is recycled only if a new
                // one was made.
                if (upright != image) image.recycle();
                image = upright;
            }
            jpeg(image, target);
        } finally {
            // Recycles whichever bitmap is current, on success or on failure.
            image.recycle();
        }
    }

    /**
     * Writes a minimal PDF 1.4 by hand. Object 1 is the catalog and object 2 the page tree. Page i
     * (from 0) uses objects 3+3i, 4+3i and 5+3i, so 20 pages end at object 62. The page count must
     * be 1 to 20, and each page file must be a JPEG.
     */
    static void pdf(ReceiptStore store, String receiptId, int pages) throws Exception {
        if (pages < 1 || pages > ReceiptStore.MAX_PAGES) throw new IOException("Anzahl Belegseiten prüfen.");
        File target = store.pdf(receiptId);
        AtomicFile atomic = new AtomicFile(target);
        FileOutputStream output = atomic.startWrite();
        try {
            List<Long> offsets = new ArrayList<>();
            // Slot 0 stands for the free object 0, so offsets.get(n) is the byte offset of object
            // n.
            offsets.add(0L);
            ascii(output, "%PDF-1.4\n");
            object(output, offsets, 1);
            ascii(output, "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            object(output, offsets, 2);
            // The Kids references are computed the same way as the page numbers below: 3, 6, 9 and
            // so on.
            ascii(output, "<< /Type /Pages /Count " + pages + " /Kids [");
            for (int index = 0; index < pages; index++)
                ascii(output, (3 + index * 3) + " 0 R ");
            ascii(output, "] >>\nendobj\n");
            for (int index = 0; index < pages; index++) {
                File source = store.image(receiptId, index + 1);
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(source.getPath(), bounds);
                // The raw file bytes are copied under /DCTDecode, so anything other than a JPEG is
                // rejected here.
                if (bounds.outWidth < 1 || bounds.outHeight < 1
                        || !"image/jpeg".equals(bounds.outMimeType))
                    throw new IOException("Beschädigte Belegseite.");
                // The page is sized so that its longer side is 842 points. For example, a
                // 2000x1000 image gives an 842 by 421 page.
                double scale = 842.0 / Math.max(bounds.outWidth, bounds.outHeight);
                int canvasWidth = Math.max(1, (int) Math.round(bounds.outWidth * scale));
                int canvasHeight = Math.max(1, (int) Math.round(bounds.outHeight * scale));
                // Each page uses three objects: the page, its image and its content stream.
                int page = 3 + index * 3;
                int image = page + 1;
                int contents = page + 2;
                object(output, offsets, page);
                ascii(output, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                        + canvasWidth + ' ' + canvasHeight
                        + "] /Resources << /XObject << /Scan " + image
                        + " 0 R >> >> /Contents " + contents + " 0 R >>\nendobj\n");
                object(output, offsets, image);
                ascii(output, "<< /Type /XObject /Subtype /Image /Width "
                        + bounds.outWidth + " /Height " + bounds.outHeight
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8"
                        + " /Filter /DCTDecode /Length " + source.length() + " >>\nstream\n");
                // Checked before the copy, so an oversized image stops the write before its bytes
                // are added.
                if (output.getChannel().position() + source.length() > ReceiptStore.LIMIT)
                    throw new IOException("Das PDF überschreitet 10 MB.");
                try (FileInputStream input = new FileInputStream(source)) {
                    byte[] bytes = new byte[32768];
                    for (int read; (read = input.read(bytes)) != -1;)
                        output.write(bytes, 0, read);
                }
                ascii(output, "\nendstream\nendobj\n");
                // The cm operator stretches the image's unit square over the full page. Length
                // counts characters, which equals bytes because the text is ASCII.
                String content = "q " + canvasWidth + " 0 0 " + canvasHeight + " 0 0 cm /Scan Do Q\n";
                object(output, offsets, contents);
                ascii(output, "<< /Length " + content.length() + " >>\nstream\n"
                        + content + "endstream\nendobj\n");
            }
            long xref = output.getChannel().position();
            // Every xref entry is exactly 20 bytes, as the format requires. Entry 0 is the free
            // head with generation 65535.
            ascii(output, "xref\n0 " + offsets.size() + "\n0000000000 65535 f \n");
            for (Long offset : offsets.subList(1, offsets.size()))
                ascii(output, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
            ascii(output, "trailer\n<< /Size " + offsets.size()
                    + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            // A second check covers the trailer bytes added after the last page.
            if (output.getChannel().size() > ReceiptStore.LIMIT)
                throw new IOException("Das PDF überschreitet 10 MB.");
            atomic.finishWrite(output);
        } catch (Exception exception) {
            atomic.failWrite(output);
            throw exception;
        }
    }

    /**
     * Records the object's starting offset before its header, as the xref table needs.
     */
    private static void object(FileOutputStream output, List<Long> offsets, int number)
            throws IOException {
        offsets.add(output.getChannel().position());
        ascii(output, number + " 0 obj\n");
    }

    private static void ascii(OutputStream output, String text) throws IOException {
        output.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
