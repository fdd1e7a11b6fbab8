package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

import java.util.Arrays;

/**
 * Class representing response to request for versions of sub-configurations.
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

    /**
     * Array of sub-configuration versions from byte 3 onwards. Length determined by byte 2.
     * Each byte indexed here is one integer in the array (0 to 0xFF).
     */
    private final int[] versions;

    public DCPR_ConfigVersionsPacket(byte[] data, DCPR_Packet.DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_ConfigVersionsPacket, rspCode);
        if (successfull()) {
            // Byte 2 is the count. data must hold at least 3 + count bytes or the loop throws
            // ArrayIndexOutOfBoundsException. Example: a count of 2 reads bytes 3 and 4.
            int numVersions = Decode.uint8(data[2]);
            versions = new int[numVersions];
            // Bytes 3 to end contain versions
            int byteIndex = 3;
            for (int index = 0; index < numVersions; index++) {
                versions[index] = Decode.uint8(data[byteIndex]);
                byteIndex++;
            }
        } else {
            // A failed response gives an empty array, so the count is 0 and getVersion throws for
            // every index.
            versions = new int[0];
        }
    }

    /**
     * @return number of sub-configuration versions
     */
    public int getVersionsCount() {
        return versions.length;
    }
    
    /**
     * @param index position in the versions array
     * @return the sub-configuration version at index
     */
    public int getVersion(int index) {
        return versions[index];
    }
    
    /**
     * @return array of sub-configuration versions.
     */
    public int[] getVersions() {
        // Returns a copy so callers cannot change the stored versions.
        return Arrays.copyOf(versions, versions.length);
    }

    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" +
                getRspCode() + "]";
    }

    public static byte[] encodeRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_CONFIG_VERSIONS.getCode() };
    }

}
