/*
 * Builds the attribute request written to the companion for one notification UID: a command byte
 * of 0, the UID, then one entry per requested attribute in a fixed order.
 */
package com.ralrevio.bolt.service.ancs;

import com.ralrevio.common.codecs.Encoder;

class BAncsNotifData {

    /**
     * Title, subtitle and message entries carry a 0xFFFF max length after their id; the other
     * entries are the id alone. For example BAncsReceiver.encode yields 0, the UID, then 0, 1 with
     * 0xFFFF, 2 with 0xFFFF and 3 with 0xFFFF.
     */
    static byte[] encode(long notificationUid,
                              boolean requestAppID,
                              boolean requestTitle,
                              boolean requestSubTitle,
                              boolean requestMessage,
                              boolean requestMessageSize,
                              boolean requestDate,
                              boolean requestPositiveActionLabel,
                              boolean requestNegativeActionLabel) {
        final Encoder encoder = new Encoder();
        
        encoder.uint8(0); // CommandID - GetNotificationAttributes
        encoder.uint32(notificationUid); // NotificationUID
        
        // Requested attributes (e.g."[uint8][uint16]")
        if (requestAppID) encoder.uint8(0); // Attribute ID
        
        // BAncsReceiver reads reply attributes positionally as app id, title, subtitle, message
        // and never checks their ids, so this emission order has to stay in step with it.
        if (requestTitle) {
            encoder.uint8(1); // Attribute ID
            encoder.uint16(0xFFFF); // Max length
        }
        
        if (requestSubTitle) {
            encoder.uint8(2); // Attribute ID
            encoder.uint16(0xFFFF); // Max length
        }
        
        if (requestMessage) {
            encoder.uint8(3); // Attribute ID
            encoder.uint16(0xFFFF); // Max length
        }
        
        if (requestMessageSize) {
            encoder.uint8(4); // Attribute ID
        }
        
        if (requestDate) {
            encoder.uint8(5); // Attribute ID
        }
        
        if (requestPositiveActionLabel) {
            encoder.uint8(6); // Attribute ID
        }
        
        if (requestNegativeActionLabel) {
            encoder.uint8(7); // Attribute ID
        }
        
        return encoder.toByteArray();
    }
    
}
