package com.taltanex.app;

import android.app.Activity;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a document as a one-page PDF in files/exports. The page is sized to the image and embeds
 * the stored JPEG as is (DCTDecode), so no PDF rendering backend is needed.
 */
final class PdfExporter {
    private PdfExporter() {
    }

    static File export(Activity activity, DocumentRecord record) throws IOException {
        byte[] jpeg;
        try (InputStream input = new FileInputStream(record.imageFile)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            CloudBackupManager.copy(input, buffer);
            jpeg = buffer.toByteArray();
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("扫描图片无法读取");
        }
        File folder = new File(activity.getFilesDir(), "exports");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建导出目录");
        File pdf = new File(folder, record.id + ".pdf");
        try (OutputStream output = new FileOutputStream(pdf)) {
            output.write(pdfBytes(jpeg, bounds.outWidth, bounds.outHeight));
        }
        return pdf;
    }

    private static byte[] pdfBytes(byte[] jpeg, int width, int height) throws IOException {
        String content = String.format(Locale.ROOT, "q %d 0 0 %d 0 0 cm /Im0 Do Q", width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(out, "%PDF-1.4\n");
        offsets.add(out.size());
        write(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.size());
        write(out, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        offsets.add(out.size());
        write(out, String.format(Locale.ROOT, "3 0 obj\n<< /Type /Page /Parent 2 0 R "
                + "/MediaBox [0 0 %d %d] /Resources << /XObject << /Im0 4 0 R >> >> "
                + "/Contents 5 0 R >>\nendobj\n", width, height));
        offsets.add(out.size());
        write(out, String.format(Locale.ROOT, "4 0 obj\n<< /Type /XObject /Subtype /Image "
                + "/Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8 "
                + "/Filter /DCTDecode /Length %d >>\nstream\n", width, height, jpeg.length));
        out.write(jpeg);
        write(out, "\nendstream\nendobj\n");
        offsets.add(out.size());
        write(out, "5 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content
                + "\nendstream\nendobj\n");
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xref)
                .append("\n%%EOF\n");
        write(out, table.toString());
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
