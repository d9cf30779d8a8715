/*
 * STAND-IN for an on-device text recognition (OCR) engine. Such engines are native Android code
 * that can't run on this host. This stand-in returns the text that the image file itself carries
 * in its JPEG comment (COM) segments, as UTF-8, and "" when it carries none. It reads no pixels.
 */
package com.taltanex.app;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class TextRecognizer {
    private TextRecognizer() {
    }

    static String recognize(Context context, Uri image) throws IOException {
        try (InputStream stream = context.getContentResolver().openInputStream(image)) {
            if (stream == null) throw new IOException("无法打开图片");
            DataInputStream input = new DataInputStream(stream);
            if (input.readUnsignedShort() != 0xFFD8) return "";
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            while (true) {
                int marker = input.readUnsignedShort();
                // Start of scan or end of image: no header segments follow.
                if (marker == 0xFFDA || marker == 0xFFD9 || (marker & 0xFF00) != 0xFF00) break;
                byte[] segment = new byte[input.readUnsignedShort() - 2];
                input.readFully(segment);
                if (marker == 0xFFFE) text.write(segment);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (EOFException truncated) {
            return "";
        }
    }
}
