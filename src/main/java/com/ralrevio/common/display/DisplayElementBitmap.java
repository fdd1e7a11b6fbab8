/*
 * Bitmap element whose image is held as a base64 string taken from the JSON "value" field. Its
 * binary record appends a transparent color byte, a little-endian 16-bit byte count and the
 * decoded image bytes to the shared element record. An element with no image is written with its
 * hidden flag forced on. The flag is restored afterwards, so the in-memory state is unchanged.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement {
    private static final Logger L = new Logger("DisplayElementBitmap");

    private static final String TYPE = "bitmap";

    /**
     * Default code 4, which populateFromJson also passes to DisplayColor.fromString as the
     * fallback.
     */
    private int transparentColor = 4;
    private String imageBase64 = null;

    public DisplayElementBitmap() {
        super();
    }

    private int bitsPerPixel() {
        int bitsPerPixel;
        final byte[] imageData = imageData();

        final DisplayFrame frame = getDisplayFrame();
        long imageBits = frame.getWidth() * frame.getHeight();
        long imageBitsMod = imageBits % 8;
        if (imageBitsMod > 0) {
            imageBits += imageBitsMod;
        }
        long imageDataBits = imageData.length * 8L;

        if ((imageDataBits > 0) && (imageDataBits % imageBits == 0)) {
            bitsPerPixel = (int) (imageDataBits / imageBits);
        } else {
            bitsPerPixel = 0;
        }

        return bitsPerPixel;
    }

    private byte[] imageData() {
        return wf_dataWithBase64Encoding(imageBase64);
    }

    private boolean hasValidBitsPerPixel() {
        return true;
    }

    /**
     * Decodes only when the string length is a multiple of 4; otherwise it returns null, which
     * binaryRepresentationForVersion turns into an empty payload. Requires a non-null image
     * string.
     */
    public byte[] encodeBitmapString() {
        byte[] result = null;
        long length = imageBase64.length();

        if (length % 4 == 0) {
            result = Base64.decode(imageBase64, Base64.DEFAULT);
        }
        return result;
    }

    @Override
    public byte[] binaryRepresentationForVersion(int displayFormatVersion) throws Exception {
        // Saved first so that the forced hidden flag below affects only this record.
        boolean hidden = isHidden();
        // With no image, the element is serialized as hidden and with a zero-length payload.
        if ((imageBase64 == null) || imageBase64.isEmpty()) {
            setHidden(true);
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.binaryRepresentationForVersion(displayFormatVersion));

        byte[] encodedData = new byte[0];
        // The null check keeps encodeBitmapString from running on a missing image.
        if (hasValidBitsPerPixel() && (imageBase64 != null)) {
            encodedData = encodeBitmapString();
        }
        if (encodedData == null) {
            encodedData = new byte[0];
        }
        out.write(getTransparentDisplayColor());
        // The length takes two bytes, little-endian: 300 image bytes are written as 0x2C 0x01.
        out.write(Encode.uint16_LE(encodedData.length));
        out.write(encodedData);

        setHidden(hidden);

        return out.toByteArray();
    }

//------------------------------------------------------------------------
//    Bitmap
//------------------------------------------------------------------------

    private static byte[] wf_dataWithBase64Encoding(String imageB64) {
        byte[] decoded = null;
        long imageLength = imageB64.length();

        if (imageLength % 4 == 0) {
            String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                            "<plist version=\"1.0\"><data>%s</data></plist>",
                    imageB64
            );
            decoded = Base64.decode(xml, Base64.DEFAULT);
        }

        return decoded;
    }

    @Deprecated
    public String getTransparentColor() {
        return DisplayColor.getString(transparentColor);
    }

    public int getTransparentDisplayColor() {
        return transparentColor;
    }

    public String getValue() {
        return imageBase64;
    }

    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        // optString returns "" for a missing key, which leaves fromString to fall back to 4. A
        // missing value likewise becomes an empty image, which is then written as hidden.
        transparentColor = DisplayColor.fromString(jsonObject.optString("transparentColor", ""), 4);
        imageBase64 = jsonObject.optString("value", "");
    }

    public void setValue(String value) {
        imageBase64 = value;
    }

    @Override
    protected int getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject jsonObject = super.toJson();
            // Writes the numeric color code, not a color name.
            jsonObject.put("transparentColor", transparentColor);
            jsonObject.put("value", imageBase64);
            return jsonObject;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementBitmap [type=" + TYPE + ", key=" + getKey() + ", value=" + imageBase64
                + ", transparentColor=" + transparentColor + "]";
    }
}
