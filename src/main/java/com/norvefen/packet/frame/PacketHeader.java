/*
 * Describes what a frame carries and how many bytes it must have, as decoded from the first byte
 * by fromFlags. Packet.parse reads the version, the presence flags and this length to bound and
 * walk its byte reads. Each flag adds a fixed size: payload 2, status 1, sequence 2, timestamp 7.
 */
package com.norvefen.packet.frame;

public class PacketHeader {
    /**
     * Stays 0 until setLength; fromFlags always sets it to at least 7.
     */
    private int length;
    private int version = 1;
    private boolean hasTimestamp = false;
    private boolean hasSequence = false;
    private boolean hasStatus = false;
    private boolean hasPayload = false;

    public void setLength(int l) {
        this.length = l;
    }

    public int getLength() {
        return this.length;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion(){
        return this.version;
    }

    public void setHasTimestamp(boolean flag) {
        this.hasTimestamp = flag;
    }

    public boolean getHasTimestamp() {
        return this.hasTimestamp;
    }

    public void setHasSequence(boolean flag) {
        this.hasSequence = flag;
    }

    public boolean getHasSequence() {
        return this.hasSequence;
    }

    public void setHasStatus(boolean flag) {
        this.hasStatus = flag;
    }

    public boolean getHasStatus() {
        return this.hasStatus;
    }

    public void setHasPayload(boolean flag) {
        this.hasPayload = flag;
    }

    public boolean getHasPayload() {
        return this.hasPayload;
    }

    // Decodes the flag byte; the length grows by the size of each optional field that is present.
    public static PacketHeader fromFlags(byte b) {
        PacketHeader result = new PacketHeader();
        // The base of 7 covers the flag byte plus the six acceleration bytes that every frame has.
        int value = 7;

        // A negative byte is sign-extended when shifted, but masking with 1 keeps only the tested
        // bit, so bits 0 to 4 decode the same for any byte value. Flags 0x0A set bits 3 and 1,
        // which gives status and timestamp with length 7+1+7 = 15 and version 1.
        if ((b >> 4 & 1) == 1) {
            result.setHasPayload(true);
            value += 2;
        } else {
            result.setHasPayload(false);
        }

        if ((b >> 3 & 1) == 1) {
            result.setHasStatus(true);
            value += 1;
        } else {
            result.setHasStatus(false);
        }

        if ((b >> 2 & 1) == 1) {
            result.setHasSequence(true);
            value += 2;
        } else {
            result.setHasSequence(false);
        }

        if ((b >> 1 & 1) == 1) {
            result.setHasTimestamp(true);
            value += 7;
        } else {
            result.setHasTimestamp(false);
        }

        // Bit 0 chooses version 2, whose accelerations are scaled by 1000, and version 1
        // otherwise.
        if ((b & 1) == 1) {
            result.setVersion(2);
        } else {
            result.setVersion(1);
        }

        result.setLength(value);
        return result;
    }
}
