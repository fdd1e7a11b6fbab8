/*
 * Holds one motion-metrics packet, built either from values the caller supplies or by reading a
 * flagged binary record from a Decoder. The decoding constructor reads a fixed block first, then
 * up to three optional fields. The leading flags byte says which optional fields are present, and
 * absent ones stay null. Callers should check the has* methods before the int getters, because
 * those getters report 0 both for an absent field and for a real zero.
 */
package com.ralrevio.connector.packets.txmac;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class TXMAC_Packet extends Packet {
	
    private final int ma_x;
    private final int ma_y;
    private final int ma_z;
    private final int motionCount;
    private final int motionCountTime1024;
    private final Integer gctMs;
    private final Integer tapCount;
    private final Integer verticalOsc;
	
	public TXMAC_Packet(long timeMs, long upTimeMs, 
			int ma_x, int ma_y, int ma_z, int motionCount, int motionCountTime1024, 
			Integer gctMs, Integer tapCount, Integer verticalOsc) {
		super(Type.TXMAC_Packet, timeMs, upTimeMs);
		this.ma_x = ma_x;
		this.ma_y = ma_y;
		this.ma_z = ma_z;
		this.motionCount = motionCount;
		this.motionCountTime1024 = motionCountTime1024;
		this.gctMs = gctMs;
		this.tapCount = tapCount;
		this.verticalOsc = verticalOsc;
	}
	
    public TXMAC_Packet(Decoder decoder) {
        // Only the type is passed up here, so this path does not pass the time values that the
        // other constructor forwards.
        super(Type.TXMAC_Packet);

        // Read order is fixed: flags, a 16-bit value, an 8-bit count, three 24-bit values, then
        // the optional fields in bit order 0, 1, 2. For example, flags 0x05 reads tap count and
        // then vertical oscillation, and leaves gctMs null.
        final int flags        = decoder.uint8();
        motionCountTime1024    = decoder.uint16();
        motionCount            = decoder.uint8();
        ma_x                   = decoder.uint24(); 
        ma_y                   = decoder.uint24();
        ma_z                   = decoder.uint24();
        
        // bit 0: tap count present
        if ((flags & 1) > 0) {
            tapCount        = decoder.uint8();
        } else {
            tapCount        = null;
        }
        
        // bit 1: ground contact time present
        if ((flags & 2) > 0 ) {
        	gctMs            = decoder.uint16();
        } else {
        	gctMs            = null;
        }
        
        // bit 2: vertical oscillation present
        if ((flags & 4) > 0 ) {
        	verticalOsc      = decoder.uint16();
        } else {
            verticalOsc      = null;
        }
    }

	/**
	 * Returns 0 when the field was absent; hasGct tells that case apart from a measured 0.
	 */
	public int getGctMs() {
		if (gctMs != null) {
			return gctMs;
		} else {
			return 0;
		}
	}
	
	public int getMa_x() {
		return ma_x;
	}

	public int getMa_y() {
		return ma_y;
	}

	public int getMa_z() {
		return ma_z;
	}
	
	public int getMotionCount() {
		return motionCount;
	}

	public int getMotionCountTime1024() {
		return motionCountTime1024;
	}

	public int getTapCount() {
		if (tapCount != null) {
			return tapCount;
		} else {
			return 0;
		}
	}

	public int getVerticalOsc() {
		if (verticalOsc != null) {
			return verticalOsc;
		} else {
			return 0;
		}
	}

	public boolean hasGct() {
		return gctMs != null;
	}
	
	public boolean hasTapCount() {
		return tapCount != null;
	}

	public boolean hasVerticalOsc() {
		return verticalOsc != null;
	}

	@Override
	public String toString() {
		return "TXMAC_Packet [ma_x=" + ma_x + ", ma_y=" + ma_y + ", ma_z=" + ma_z + ", motionCount="
				+ motionCount + ", motionCountTime1024=" + motionCountTime1024 + ", gctMs=" + gctMs + ", tapCount="
				+ tapCount + ", verticalOsc=" + verticalOsc + "]";
	}

}
