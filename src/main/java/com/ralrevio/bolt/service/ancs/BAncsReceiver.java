/*
 * Reassembles a reply split across several packets into four strings: app id, title, subtitle and
 * message. process consumes each packet, taking the UID from the first packet's header and copying
 * each attribute value into mStream; updateState turns finished bytes into a UTF-8 string and
 * advances the state in the fixed order app_id, title, subtitle, message, finish. mOverflowLen
 * carries how many bytes of the current value are still due, so the next packet's first bytes
 * continue it. reset returns to init for a new reply, and isFinished turns true once the message
 * value is complete.
 */
package com.ralrevio.bolt.service.ancs;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;

class BAncsReceiver {

    @NonNull
    private static final Logger L = new Logger("BAncsReceiver");



    //////////////////////////////////////////////////////////////////////////////////////////
    // Dumb Containers
    //////////////////////////////////////////////////////////////////////////////////////////

    private String mTitle;
    private String mAppId;
    private String mSubTitle;
    private String mMessage;
    private int mOverflowLen;

    /**
     * Holds bytes 1 to 4 of the first packet in wire order; getUid hands out this same array, not
     * a copy.
     */
    @NonNull
    private final byte[] uid = new byte[4];

    synchronized String getTitle() {
        return mTitle;
    }

    synchronized String getAppId() {
        return mAppId;
    }

    synchronized String getMessage() {
        return mMessage;
    }

    synchronized String getSubTitle() {
        return mSubTitle;
    }

    @NonNull
    synchronized byte[] getUid() {
        return uid;
    }

    private enum State {
        app_id,
        finish,
        init,
        message,
        subtitle,
        title,
    }

    private State mState;
    private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    BAncsReceiver() {
        reset();
    }


    /**
     * Returns to init and drops any partial value, so the next packet is parsed as a fresh header.
     */
    synchronized void reset() {
        L.i("reset");

        mState = State.init;
        L.setPrefix(mState.name());
        mOverflowLen = 0;

        mAppId = null;
        mTitle = null;
        mMessage = null;
        mStream.reset();
    }


    /**
     * Loops while unconsumed bytes remain, with dataLen counting the bytes not yet used at the
     * packet's end. Example with a 25-byte first packet: an app id of length 5 fills bytes 8 to
     * 12, leaving dataLen 12; the title header then starts at 25 - 12 = 13 with its value at 16,
     * and if its length is 20 only 9 bytes fit, so mOverflowLen becomes 11 and the next packet's
     * first 11 bytes finish the title.
     */
    synchronized void process(byte[] data) {
        L.i("process", data.length);
        int dataLen = data.length;
        while (dataLen > 0) {
            L.v("process state", mState);
            if (mState.equals(State.init)) {
                L.v("process START");
                // The first packet must hold the command byte, four UID bytes and the first
                // attribute's 3-byte header, 8 bytes in all; a shorter one resets the receiver.
                if (data.length < 8) {
                    L.e("process packet too short for header", data.length);
                    reset();
                    return;
                }
                mState = State.app_id;
                L.setPrefix(mState.name());
                uid[0] = data[1];
                uid[1] = data[2];
                uid[2] = data[3];
                uid[3] = data[4];

                // Byte 5 is the first attribute id, which is not checked; its length sits at bytes
                // 6 and 7.
                final int attribLenFull = getAttributeLength(data, 5);
                final int attribLenRcvd = dataLen - 8;

                L.v("process uid:", Arrays.toString(uid));
                L.v("process attribLenFull:", attribLenFull);
                L.v("process attribLenRcvd:", attribLenRcvd);


                if (attribLenRcvd >= attribLenFull) {
                    mStream.write(data, 8, attribLenFull);
                    mOverflowLen = 0;
                    updateState();
                    // Bytes after this value begin the next attribute's header, which the
                    // remaining-data branch parses on the next pass.
                    dataLen = attribLenRcvd - attribLenFull;
                    continue;
                } else {
                    L.v("process FRAGMENTED");
                    mStream.write(data, 8, attribLenRcvd);
                    mOverflowLen = attribLenFull - attribLenRcvd;
                    dataLen = 0;
                }
                
            } else if (mOverflowLen > 0) {
                L.v("process CONTINUE overflow", mOverflowLen);
                // A value that ends inside this packet completes here, and any rest of the packet
                // is parsed as further attributes.
                if (mOverflowLen <= dataLen) {
                    mStream.write(data, 0, mOverflowLen);
                    dataLen -= mOverflowLen;
                    mOverflowLen = 0;
                    updateState();
                    continue;
                } else {
                    mStream.write(data, 0, dataLen);
                    mOverflowLen -= dataLen;
                    dataLen = 0;
                }
            } else if (dataLen > 0) {
                L.v("process CONTINUE remaining", dataLen);

                // Offset of the first unconsumed byte; the header there needs an id and two length
                // bytes, so one that would run past the packet end resets the receiver instead of
                // reading out of range.
                int index = data.length - dataLen;
                if (index < 0 || index + 3 > data.length) {
                    L.e("process attribute header truncated", index, data.length);
                    reset();
                    return;
                }
                final int attribLenFull = getAttributeLength(data, index);
                final int attribLenRcvd = data.length - (index + 3);

                if (attribLenRcvd >= attribLenFull) {
                    mStream.write(data, index + 3, attribLenFull);
                    mOverflowLen = 0;
                    updateState();
                    dataLen = attribLenRcvd - attribLenFull;
                    continue;
                } else {
                    L.v("process FRAGMENTED");
                    mStream.write(data, index + 3, attribLenRcvd);
                    mOverflowLen = attribLenFull - attribLenRcvd;
                    dataLen = 0;
                }
            } else {
                L.v("$$$$ ");
                continue;
            }
        }
    }

    /**
     * Stores the bytes gathered for the current state as a UTF-8 string and moves to the next
     * state; init moves to app_id without storing anything. The state order must match the request
     * order in encode, because attribute ids in the reply are never checked.
     */
    private synchronized void updateState() {
        final State prev = mState;
        switch (mState) {
            case init:
                mState = State.app_id;
                break;
            case app_id:
                mState = State.title;
                try {
                    // Every Java platform supports UTF-8, so this catch only satisfies the checked
                    // exception.
                    mAppId = new String(mStream.toByteArray(), "UTF-8");
                    mStream.reset();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case title:
                mState = State.subtitle;
                try {
                    mTitle = new String(mStream.toByteArray(), "UTF-8");
                    mStream.reset();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case subtitle:
                mState = State.message;
                try {
                    mSubTitle = new String(mStream.toByteArray(), "UTF-8");
                    mStream.reset();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case message:
                mState = State.finish;
                try {
                    mMessage= new String(mStream.toByteArray(), "UTF-8");
                    mStream.reset();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            // Reached from finish, for example when more attribute data follows the message; the
            // state stays finish.
            default:
                L.e("updateState unexpected state", mState);
                break;
        }
        L.v("updateState", prev, "to", mState);
        L.setPrefix(mState.name());
    }

    synchronized boolean isFinished() {
        return mState.equals(State.finish);
    }

    /**
     * Requests exactly the four attributes this receiver parses, in its parse order.
     */
    static byte[] encode(long uid) {
        return BAncsNotifData.encode(uid, true, true, true, true, false, false, false, false);
    }

    // Reads the little-endian 16-bit length that follows the attribute ID at index
    private static int getAttributeLength(byte[] data, int index) {
        // Example: 0x03 at index + 1 and 0x01 at index + 2 give 0x0103 = 259.
        return ((data[index + 2] & 0xFF) << 8) | (data[index + 1] & 0xFF);
    }


}
