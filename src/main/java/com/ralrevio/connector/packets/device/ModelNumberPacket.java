/*
 * Holds a model number as text, which may be a number or a name. The int constructor passes the
 * number's decimal form and the Decoder constructor passes the trimmed UTF-8 string, both through
 * the String constructor.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {
    
    @NonNull
    private final String mModelNumber; // e.g. "1" "RFLKT" etc.
    
    public ModelNumberPacket(@NonNull String modelNumber) {
        super(Packet.Type.ModelNumberPacket);
        mModelNumber = modelNumber;
    }
    
    public ModelNumberPacket(int modelNumber) {
        this(String.valueOf(modelNumber));
    }
    
    public ModelNumberPacket(@NonNull Decoder decoder) {
        this(decoder.utf8().trim());
    }

    @NonNull
    public String getModelNumber() {
        return mModelNumber;
    }

    @Override
    public String toString() {
        return "ModelNumberPacket [modelNumber=" + mModelNumber + "]";
    }
}
