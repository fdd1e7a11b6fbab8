/*
 * Holds a named string value that is sent either as a full framed record or as a shorter update
 * record, and is loaded from or saved to JSON. The full record is type byte 9, then a length
 * passed through Encode.uint16_LE, then the payload: source, binary key, a capacity byte, the byte
 * count and the bytes of the value. updateData carries source, key and the output of
 * DisplayElementString.updateDataForString with the same capacity.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayGlobalString extends DisplayObject {

    private static final String TAG = "DisplayGlobalString";
    private static final Logger L = new Logger(TAG);

    /**
     * When true, the capacity byte in the binary form is 0 instead of maxLength.
     */
    private boolean constant;

    /**
     * Capacity passed both to the binary form and to updateData.
     */
    private final byte maxLength = 18;

    private String value;

    // -------------------------------------------------------------------------------

    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getSource());
        out.write(getBinaryKey());
        // write(int) keeps only the low 8 bits, which is enough for 0 and 18.
        out.write(constant ? 0 : maxLength);

        // Uses the platform default charset, so the byte count can exceed the character count. A
        // count above 255 loses its high bits in the single length byte.
        byte[] strBytes = value.getBytes();
        out.write(strBytes.length);
        out.write(strBytes);
        byte[] outBytes = out.toByteArray();

        // The type and length go out only after the payload is complete, because the length covers
        // the whole payload. For example, a non-constant "abc" gives a 7-byte payload: source,
        // key, 18, 3, then three bytes.
        os.write(9); // element type

        byte[] lenBytes = Encode.uint16_LE(outBytes.length);
        os.write(lenBytes);
        os.write(outBytes);
        return os.toByteArray();
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("constant", constant);
            json.put("value", value);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // -------------------------------------------------------------------------------

    public ByteArrayOutputStream updateData() throws Exception {
        // The stream itself is returned, not its bytes, and no type byte or length prefix is
        // added.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getSource());
        out.write(getBinaryKey());
        out.write(DisplayElementString.updateDataForString(value, maxLength));
        return out;
    }

    // -------------------------------------------------------------------------------

    private void populateWithJson(JSONObject json) {
        // Loads only the string key from the base class; binary key and source are not read from
        // JSON.
        populateFromJson(json);
        this.constant = JsonHelper.bool(json, "constant", false);
        this.value = json.optString("value", "");
    }

    public static DisplayGlobalString fromJson(JSONObject json) {
        DisplayGlobalString obj = new DisplayGlobalString();
        obj.populateWithJson(json);
        return obj;
    }
}
