package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a text firmware file into code blocks of up to 1024 bytes each, then encodes them as
 * packets of at most 20 bytes: block start (4), data (5), block end (6), end of transfer (7), or 0
 * once nothing is left.
 */
public class WBFirmware {

    private static final Logger L = new Logger("WBFirmware");

    private static final String TAG = "WBFirmware";

    public static final int WF_WFCP_MAX_PACKET_SIZE = 20;

    /**
     * Also used as the address step when a full block spills into a new one.
     */
    static final int WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE = 1024; // Code block size (bytes)

    private static final int WF_WAHOO_BLUE_MAX_CODE_BLOCKS = 32; // Max code blocks

    private boolean bEndTransferSent;

    /**
     * A char, so the counter itself wraps at 65536, but each data packet carries only its low
     * byte.
     */
    private char ucSequence;

    // Codeblocks = 32 max;
    @NonNull
    private ArrayList<WBCodeBlock> codeBlocks = new ArrayList<>(WF_WAHOO_BLUE_MAX_CODE_BLOCKS);

    @Nullable
    private WBCodeBlock currentCodeBlock = null;

    private int blockIndex = 0; // CodeBlock index

    // Section CRCs and sizes; the full values are sent for older bootloader command versions
    private boolean isEncrypted;

    private int usChecksumA = 0;

    private int usChecksumB = 0;

    private int usChecksumIVT = 0;

    private int usSizeA = 0;

    private int usSizeB = 0;

    private int usChecksumA_Full;

    private int usChecksumB_Full;

    private int usSizeA_Full;

    private int usSizeB_Full;

    private int bootloadCommandVersion = 0;

    /**
     * @return true on success.
     */
    boolean loadFromLineArray(@NonNull List<String> readLines) {
        // An empty list fails. Blank lines are skipped. The first failing line stops the parse,
        // and any blocks built before it stay loaded.
        boolean success = readLines.size() > 0;
        if (success) {
            for (String line : readLines) {
                if (line.length() == 0) {
                    continue;
                }

                if (!parseLine(line)) {
                    success = false;
                    break;
                }
            }
        }
        return success;
    }

    /**
     * How far through the code blocks the transfer is. 0 is no data, 100 means done.
     *
     * @return 0 to 100 indicating the progress
     */
    public int blockPercent() {
        int pct = 0;
        if (codeBlocks.size() > 0) {
            // Integer division, e.g. block 3 of 8 gives 300 / 8 = 37.
            pct = (blockIndex * 100) / codeBlocks.size();
        }
        return pct;
    }

    /**
     * Get the size of the firmware content as a single count of all bytes. This
     * is the sum of all codeBlocks, does not assume that all blocks are of full
     * size to determine size.
     *
     * @return the count of all bytes in this firmware file;
     */
    public int codeSize() {
        int size = 0;
        for (WBCodeBlock block : codeBlocks) {
            int blockSize = block.length();
            size += blockSize;
        }

        return size;
    }

    public boolean hasDataToSend() {
        // Stays true until the end-of-transfer packet has been encoded, even after the last
        // block's end packet.
        return codeBlocks.size() > 0 && !bEndTransferSent;
    }

    /**
     * Starting base address of the 1st code block in the firmware update.
     *
     * @return the base address, or 0 if there are no blocks loaded.
     */
    public long ulBaseAddress() {
        long address = 0;

        if (codeBlocks.size() > 0) {
            address = codeBlocks.get(0).getStartAddress();
        }

        return address;
    }

    /**
     * Add a new code block at the given address.
     *
     * @param address address of new code block
     */
    private WBCodeBlock addBlock(long address) {
        WBCodeBlock blk = new WBCodeBlock(address);
        codeBlocks.add(blk);
        // During loading this counts the blocks added, so resetCodePointer must rewind it to 0
        // before encoding starts.
        blockIndex++;
        currentCodeBlock = blk;

        return currentCodeBlock;
    }

    private void addCodeByte(byte code) {
        // currentCodeBlock stays null until the first '@' line, so data bytes must come after an
        // address line.
        if (currentCodeBlock.hasRemainingCapacity()) {
            currentCodeBlock.addByte(code);
        } else // Current block is full; start a new block right after it
        {
            // The new block starts right after the full one, e.g. a full block at 0x1000 continues
            // at 0x1400.
            addBlock(currentCodeBlock.getStartAddress() + WF_WAHOO_BLUE_MAX_CODE_BLOCK_SIZE);

            currentCodeBlock.addByte(code);
        }
    }

    private long parseAddress(@NonNull String line) {
        // Everything after '@' is read as hex, e.g. "@1A00" gives 0x1A00. A non-hex address throws
        // NumberFormatException.
        String substr = line.substring(1, line.length());
        long startAddr = Long.parseLong(substr, 16);
        return startAddr;
    }

    /**
     * Handles the crc header formats.
     * 
     * @param line Text header line to parse
     * @return true on success.
     */
    private boolean parseChecksum(@NonNull String line) {
        String[] segments = line.split(" ");

        // Expected form is "; tag: LO HI [LO HI]". segments[0] is ";" and segments[1] is the tag,
        // and each byte must be exactly two hex digits.
        if (segments.length <= 3 || segments[2].length() != 2 || segments[3].length() != 2) {
            return false;
        }

        char crcLo = (char) Integer.parseInt(segments[2], 16);
        char crcHi = (char) Integer.parseInt(segments[3], 16);
        // Little-endian 16-bit value, e.g. "34 12" gives 0x1234.
        int crc = crcLo | ((char) (crcHi << 8));

        String tag = segments[1];

        if (tag.equals("a:")) {
            usChecksumA = crc;
            if (segments.length > 5 && segments[4].length() == 2 && segments[5].length() == 2) {
                crcLo = (char) Integer.parseInt(segments[4], 16);
                crcHi = (char) Integer.parseInt(segments[5], 16);
                usSizeA = crcLo | ((char) (crcHi << 8));
            }
            return true;
        } else if (tag.equals("b:")) {
            usChecksumB = crc;
            if (segments.length > 5 && segments[4].length() == 2 && segments[5].length() == 2) {
                crcLo = (char) Integer.parseInt(segments[4], 16);
                crcHi = (char) Integer.parseInt(segments[5], 16);
                usSizeB = crcLo | ((char) (crcHi << 8));
            }
            return true;
        } else if (tag.equals("i:") || tag.equals("v:")) {
            usChecksumIVT = crc;
            return true;
        } else if (tag.equals("a_enc:")) {
            // The encryption tags only set the flag. The value parsed for them is discarded.
            isEncrypted = true;
            return true;
        } else if (tag.equals("b_enc:")) {
            isEncrypted = true;
            return true;
        } else if (tag.equals("a_full:")) {
            usChecksumA_Full = crc;
            crcLo = (char) Integer.parseInt(segments[4], 16);
            crcHi = (char) Integer.parseInt(segments[5], 16);

            usSizeA_Full = crcLo | ((char) (crcHi << 8));
            return true;
        } else if (tag.equals("b_full:")) {
            usChecksumB_Full = crc;
            crcLo = (char) Integer.parseInt(segments[4], 16);
            crcHi = (char) Integer.parseInt(segments[5], 16);

            usSizeB_Full = crcLo | ((char) (crcHi << 8));
            return true;

        }

        return false;
    }

    private boolean parseCode(@NonNull String line) {
        String[] segments = line.split(" ");
        boolean rc = false;
        if (segments.length > 0) {
            rc = true;

            for (String hexCode : segments) {
                // Only two-character tokens become bytes, and other tokens are skipped. split
                // always returns at least one element, so a bad hex token throws rather than
                // returning false.
                if (hexCode.length() == 2) {
                    byte opcode = (byte) Integer.parseInt(hexCode, 16);
                    addCodeByte(opcode);
                }
            }
        }
        return rc;
    }

    /**
     * Parse a single line of firmware text. Appends to code blocks as needed for data lines.
     * Adjusts bookkeeping values as needed based on section, base address, or crc descriptor lines.
     * 
     * @param line One line of text
     * @return true on success.
     */
    private boolean parseLine(@NonNull String line) {
        boolean success = false;
        if (line.length() > 0) {
            success = true;
            char fc = line.charAt(0);

            switch (fc) {
                case ';':
                    // Header lines never fail the parse
                    if (line.startsWith("; v:")) {
                        parseVersion(line);
                    } else {
                        parseChecksum(line);
                    }
                    break;
                case '@': {
                    long addr = parseAddress(line);
                    currentCodeBlock = addBlock(addr);
                    success = currentCodeBlock.getStartAddress() == addr;
                }
                    break;
                // Lines starting with 'q' are accepted and ignored.
                case 'q':
                    break;
                default:
                    success = parseCode(line);
                    break;
            }
        }
        return success;
    }

    private boolean parseVersion(@NonNull String line) {
        String[] segments = line.split(" ");
        boolean out = segments.length > 2 && segments[2].split("\\.").length > 3;
        return out;
    }

    public boolean resetCodePointer() {
        boolean rc = false;
        if (codeBlocks.size() > 0) {
            rc = true;

            for (WBCodeBlock cb : codeBlocks) {
                cb.resetCodePointer();
            }

            // Rewinds every block and the transfer state so encoding can start again from the
            // first block. With no blocks it returns false and changes nothing.
            currentCodeBlock = codeBlocks.get(0);
            blockIndex = 0;
            ucSequence = 0;
            bEndTransferSent = false;
        }
        return rc;
    }

    /////////////////////////////
    // Encode Methods to be called
    // by top level code that will
    // perform the data send
    /////////////////////////////

    public byte encodeDataPacket(ByteBuffer encodeBuffer) {
        // Data packet layout: type, sequence, then up to 18 payload bytes.
        byte[] packet = new byte[20];
        int packetSize = 0;
        int packetType = 5; // 0x05 - Data TX packet

        if (currentCodeBlock.hasRemainingBytes()) {
            if (currentCodeBlock.isStartSent()) {
                L.v("encodeDataPacket packet", (int) ucSequence);

                packet[0] = 5; // 0x05, data
                packet[1] = (byte) (ucSequence++);

                packetSize = 2 + currentCodeBlock.copyBytes(WF_WFCP_MAX_PACKET_SIZE - 2, packet, 2);
            } else // send start of packet for remaining data
            {
                L.v("encodeDataPacket block start", currentCodeBlock.getStartAddress());

                packetSize = currentCodeBlock.encodeStartPacket(packet);
                packetType = 4; // 0x04, start data
                // The sequence restarts at 0 with every block start.
                ucSequence = 0;
            }
        } else if (!currentCodeBlock.isEndSent()) // Encode and send end of block
        {
            L.v("encodeDataPacket end of block", blockIndex, currentCodeBlock.length());

            packetSize = currentCodeBlock.encodeEndPacket(packet);
            packetType = 6; // 0x06, end packet
        } else {
            // After the last block's end packet, end of transfer is sent exactly once. Later calls
            // return type 0 with an empty packet.
            if (blockIndex >= (codeBlocks.size() - 1)) {
                if (!bEndTransferSent) // Send end of transfer message
                {
                    L.v("encodeDataPacket end of transfer");

                    packetSize = encodeEndOfTransferMessage(packet);
                    bEndTransferSent = true;
                    packetType = 7; // 0x07, end of transfer
                } else // We are finished
                {
                    L.v("encodeDataPacket nothing to load", codeBlocks.size(), blockIndex);
                    packetType = 0;
                }

            } else // Move to next code block
            {
                // Moving to the next block returns that block's start packet in the same call.
                blockIndex++;

                currentCodeBlock = codeBlocks.get(blockIndex);
                ucSequence = 0;
                L.v("encodeDataPacket new block", blockIndex, currentCodeBlock.getStartAddress());

                packetSize = currentCodeBlock.encodeStartPacket(packet);
                packetType = 4; // 0x04, start data
                ucSequence = 0; // Restart sequence for start block
            }
        }

        // All 20 bytes are put, and then the position is set to packetSize. The buffer must
        // therefore start at position 0 with room for 20 bytes, and the valid bytes are 0 to
        // packetSize-1. The Buffer cast avoids the covariant ByteBuffer.position override from
        // Java 9, which older runtimes lack.
        if (packetSize > 0) {
            for (int i = 0; i < packet.length; i++) {
                encodeBuffer.put(packet[i]);
            }
        }
        ((Buffer) encodeBuffer).position(packetSize);
        return (byte) packetType;
    }

    /**
     * Fill out packet with appropriate checksum for this firmware file.
     * 
     * @param packet out: empty packet to place data in
     * @return number of bytes used in packet, typically 11 to represent a complete packet.
     */
    private int encodeEndOfTransferMessage(byte[] packet) {
        L.v("encodeEndOfTransferMessage" + bootloadCommandVersion + " csa: " + this.usChecksumA + ", csb: " + this.usChecksumB
                + ", civ: " + this.usChecksumIVT);

        packet[0] = 7; // Message type
        // Always 11 bytes: type 7, then five little-endian 16-bit values in the order A checksum,
        // B checksum, IVT checksum, A size, B size. Version 2 and up gets the section values, and
        // older versions get the full values.
        if (bootloadCommandVersion >= 2) {
            packet[1] = (byte) this.usChecksumA;
            packet[2] = (byte) (this.usChecksumA >> 8);

            packet[3] = (byte) this.usChecksumB;
            packet[4] = (byte) (this.usChecksumB >> 8);

            packet[5] = (byte) this.usChecksumIVT;
            packet[6] = (byte) (this.usChecksumIVT >> 8);

            packet[7] = (byte) this.usSizeA;
            packet[8] = (byte) (this.usSizeA >> 8);

            packet[9] = (byte) this.usSizeB;
            packet[10] = (byte) (this.usSizeB >> 8);

        } else {
            packet[1] = (byte) usChecksumA_Full;
            packet[2] = (byte) (usChecksumA_Full >> 8);

            packet[3] = (byte) usChecksumB_Full;
            packet[4] = (byte) (usChecksumB_Full >> 8);

            packet[5] = (byte) usChecksumIVT;
            packet[6] = (byte) (usChecksumIVT >> 8);

            packet[7] = (byte) usSizeA_Full;
            packet[8] = (byte) (usSizeA_Full >> 8);

            packet[9] = (byte) usSizeB_Full;
            packet[10] = (byte) (usSizeB_Full >> 8);

        }

        return 11;
    }

    public byte getEncryptedByte() {
        byte encrypted = (byte) (isEncrypted ? 1 : 0);
        return encrypted;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    ///////////////////////////////
    // Public property setters
    //////////////////////////////
    public void setBootloadCommandVersion(byte version) {
        L.d("setBootloadCommandVersion", version);
        // byte is signed, so versions above 127 become negative and take the older end-of-transfer
        // layout.
        bootloadCommandVersion = version;
    }

    /**
     * Read the given file and compose a WBFirmware object that can be examined and sent.
     *
     * @param file Firmware file
     * @return null on failure, or a WBFirmware instance on success.
     */
    @Nullable
    public static WBFirmware fromFile(@NonNull File file) {
        // Exceptions thrown while parsing, such as bad hex or a data line before any address, are
        // caught here and give null.
        try {
            ArrayList<String> lines = new ArrayList<>();
            FileHelper.Result result = FileHelper.readLines(file, lines);

            if (result != FileHelper.Result.SUCCESS) {

                L.e("fromFile reading file FAILED", file, result);

                return null;
            }
            WBFirmware firmware = new WBFirmware();
            firmware.loadFromLineArray(lines);
            return firmware;
        } catch (Exception e) {
            L.e("fromFile", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }
}
