/*
 * Text element holding a string value with alignment, font, bold flag, color, constant flag and
 * maximum length. Its binary record follows the shared element bytes with fields that depend on
 * the display format version. updateDataForProperty encodes value updates compactly: small whole
 * numbers and short decimals get one- or two-byte forms, and anything else is sent as raw text.
 * Serializing can change state: a keyless or constant element gets its binary key set to 0xFF, and
 * version 3 also marks it constant.
 */
package com.ralrevio.common.display;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementString extends DisplayElement {
    private static final Logger L = new Logger("DisplayElementString");

    /**
     * Default alignment 255 lasts only until populateFromJson replaces it with
     * DisplayAlignment.fromString.
     */
    private int mAlign = 255;
    private boolean mBold;
    private int mColor;
    private boolean mConstant;
    private int mFont;
    @NonNull
    private String mValue = "";
    /**
     * Signed byte; values from JSON are cast, keeping only the low 8 bits.
     */
    private byte mMaxLength = 18;

    private static final short WF_DISPLAY_NORMAL_FONT = 0;
    /**
     * The bold value is OR'd into the font byte, so font 2 with bold gives 130.
     */
    private static final short WF_DISPLAY_BOLD_FONT = 128;

    private static final short WF_DISPLAY_STRING_DELAY = 0;
    private static final short WF_DISPLAY_STRING_SCROLL = 105;

    private static final String TYPE = "string";

    public DisplayElementString() {
        super();
    }

    @Override
    public byte[] binaryRepresentationForVersion(int displayFormatVersion) throws Exception {
        // Versions 1 and 2 share one layout; any other version is logged and uses the version 3
        // layout.
        switch (displayFormatVersion) {
            case 1:
            case 2:
                return binaryRepresentationForVersion1or2(displayFormatVersion);
            case 3:
                return binaryRepresentationForVersion3(displayFormatVersion);
            default:
                L.e("binaryRepresentationForVersion unexpected version", displayFormatVersion, "using v3");
                return binaryRepresentationForVersion3(displayFormatVersion);
        }
    }

    private byte[] binaryRepresentationForVersion1or2(int displayFormatVersion) throws Exception {
        String key = getKey();
        // The key is changed before super runs because the base record writes getBinaryKey. -1 is
        // written as byte 0xFF, the same byte version 3 uses.
        if ((key == null) || key.isEmpty() || isConstant()) {
            setBinaryKey(-1);
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.binaryRepresentationForVersion(displayFormatVersion));

        // Encoded with the platform default charset. The length written below is a single byte, so
        // only the low 8 bits of the byte count are kept.
        final byte[] ds = mValue.getBytes();

        int align = getAlignment();

        out.write(align);
        out.write(getFont() | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT));
        out.write(getColor());
        // Fixed scroll and delay bytes fill the slots that version 3 uses for max length and
        // source.
        out.write(WF_DISPLAY_STRING_SCROLL);
        out.write(WF_DISPLAY_STRING_DELAY);
        out.write(ds.length);
        out.write(ds);
        return out.toByteArray();
    }

    private byte[] binaryRepresentationForVersion3(int displayFormatVersion) throws Exception {
        String key = getKey();
        if ((key == null) || key.isEmpty() || isConstant()) {
            setConstant(true);
            setBinaryKey(0xff);
        }

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(super.binaryRepresentationForVersion(displayFormatVersion));

        byte[] bs = mValue.getBytes();
        // Constant text gets a max length of 0; other text sends mMaxLength, which is 18 by
        // default.
        byte maxLength = isConstant() ? 0 : mMaxLength;

        out.write(getAlignment());
        out.write(getFont() | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT));
        out.write(getColor());
        out.write(maxLength);
        out.write(getSource());
        out.write(bs.length);
        out.write(bs);

        return out.toByteArray();
    }

    public int getAlignment() {
        return mAlign;
    }

    public int getColor() {
        return mColor;
    }

    public int getFont() {
        return mFont;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    @NonNull
    public String getValue() {
        return mValue;
    }

    public boolean isBold() {
        return mBold;
    }

    public boolean isConstant() {
        String key = getKey();
        // An element without a key is always constant, whatever mConstant holds.
        return ((key != null) && !key.isEmpty()) ? mConstant : true;
    }

    public void populateFromJson(@NonNull JSONObject jsonObject) {
        super.populateFromJson(jsonObject);
        mAlign = DisplayAlignment.fromString(jsonObject.optString("align", ""));
        mBold = JsonHelper.bool(jsonObject, "bold", false);
        mColor = DisplayColor.fromString(jsonObject.optString("color", ""), 0);
        mConstant = JsonHelper.bool(jsonObject, "constant", false);
        mFont = DisplayFont.fromString(jsonObject.optString("font", ""));
        mValue = jsonObject.optString("value", "");
        // The cast keeps the low byte: 300 becomes 44, and 200 reads back from getMaxLength as
        // -56.
        mMaxLength = (byte) jsonObject.optInt("maxLength", 18);
    }

    public DisplayElementString setAlign(int align) {
        mAlign = align;
        return this;
    }

    public DisplayElementString setBold(boolean bold) {
        mBold = bold;
        return this;
    }

    public DisplayElementString setConstant(boolean constant) {
        mConstant = constant;
        return this;
    }

    public DisplayElementString setFont(int font) {
        mFont = font;
        return this;
    }

    public DisplayElementString setValue(String value) {
        this.mValue = value;
        return this;
    }

    @Override
    protected int getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Nullable
    public JSONObject toJson() {
        try {
            final JSONObject jsonObject = super.toJson();
            jsonObject.put("align", DisplayAlignment.getString(mAlign));
            jsonObject.put("bold", mBold);
            jsonObject.put("color", DisplayColor.getString(mColor));
            // Writes isConstant(), so a keyless element is saved as constant even when mConstant
            // is false.
            jsonObject.put("constant", isConstant());
            jsonObject.put("font", DisplayFont.getString(mFont));
            jsonObject.put("value", mValue);
            jsonObject.put("maxLength", mMaxLength);
            return jsonObject;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementString [type=" + TYPE + ", key=" + getKey()
                + ", bold=" + mBold + ", constant=" + mConstant + ", align=" + mAlign
                + ", font=" + mFont + ", color=" + mColor + ", value=" + mValue + "]";
    }

    /**
     * Parses the value as an int first, then as a float, and rewrites it to the parsed form, so
     * "007" becomes 7. An int in 0..255 gives [10, n]. A float that getDecimal8Parts can split
     * gives [11, whole, fraction], so "3.5" gives [11, 3, 5]. Everything else is [0, length,
     * bytes], so "300" gives [0, 3, '3', '0', '0'].
     */
    public static byte[] updateDataForString(String value, byte maxLength) throws Exception {
        Integer ival = null;
        Float fval = null;
        try {
            ival = Integer.parseInt(value);
            value = "" + ival;
        } catch (final NumberFormatException nfe) {
            try {
                fval = Float.parseFloat(value);
                value = "" + fval;
            } catch (final NumberFormatException nfe2) {
                // not a number, fall back to a string update
            }
        }

        final ByteArrayOutputStream updateDataStream = new ByteArrayOutputStream();
        // An int out of range never reaches the float branch because fval stays null, so it falls
        // through to the string form.
        if ((ival != null) && (ival >= 0) && (ival <= 255)) {
            updateDataStream.write(10);
            updateDataStream.write(ival);
            L.v("updateDataForString WHOLE", value, ival);
        } else if (fval != null) {
            final int[] decimal8Parts = getDecimal8Parts(fval);
            if (decimal8Parts != null) {
                updateDataStream.write(11);
                updateDataStream.write((byte) decimal8Parts[0]);
                updateDataStream.write((byte) decimal8Parts[1]);
                L.v("updateDataForString FRACTIONAL", value, Arrays.toString(decimal8Parts));
            }
        }

        // Also reached when a float cannot be split: "3.05" is sent as the text "3.05".
        if (updateDataStream.size() == 0) // we did not create an optimized update packet
        {
            updateDataStream.write(0);
            final byte[] data = value.getBytes();
            updateDataStream.write(data.length);
            updateDataStream.write(data);
            L.v("updateDataForString STRING", value, Arrays.toString(data));
        }

        return updateDataStream.toByteArray();
    }

    @Nullable
    private static int[] getDecimal8Parts(float fval) {
        // Float.toString output is split at the dot. Exponent forms such as "1.0E10" fail to parse
        // their fraction and return null. Negative values such as -2.5 fail the range check on the
        // whole part.
        final String[] split = ("" + fval).split("\\.");
        if (split.length == 2) {
            // The fraction is sent as an integer, and parsing "05" gives 5, losing the zero. A
            // single "0", as in 5.0, is allowed and gives [5, 0].
            if ((split[1].length() > 1) && split[1].startsWith("0")) {
                // a leading zero in the fractional part cannot be encoded
                return null;
            }
            try {
                final int dec1 = Integer.parseInt(split[0]);   // whole integer portion
                if ((dec1 < 0) || (dec1 > 255)) { // won't fit in uint8
                    return null;
                }
                final int dec2 = Integer.parseInt(split[1]);   // fractional integer portion
                if ((dec2 < 0) || (dec2 > 255)) { // won't fit in uint8
                    return null;
                }

                return new int[]{dec1, dec2};
            } catch (final NumberFormatException nfe) {
                // not a number, fall back to a string update
            }
        }
        return null;
    }

    @Override
    public ByteArrayOutputStream updateDataForProperty(int property) throws Exception {
        switch (property) {
            // Property 0 sends the binary key followed by the encoded value; other properties go
            // to the base cases.
            case 0: {
                final ByteArrayOutputStream packetData = new ByteArrayOutputStream();
                packetData.write(getBinaryKey());
                final byte[] updateData = updateDataForString(mValue, mMaxLength);
                packetData.write(updateData);
                L.v("updateDataForProperty data=", Arrays.toString(packetData.toByteArray()));
                return packetData;
            }
            default:
                return super.updateDataForProperty(property);
        }
    }
}
