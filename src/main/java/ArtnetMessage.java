import java.nio.charset.StandardCharsets;

/************************************************************************************
 * An Art-Net message to the follow spot devices: the "Art-Net" id, the opcode, the
 * protocol version, the device type and the 8 firmware version bytes, followed by the
 * text of the S-records added to it.
 ************************************************************************************/
public class ArtnetMessage
{
    /**
     * 22 bytes: 8 for the id with its ending zero, 2 each for opcode, protocol version and device
     * type, and 8 version bytes.
     */
    static final int kHeaderSize = 22;
    static final int kMaxText = 1024;
    static final short kProtocolVersion = 14;

    /**
     * Add does no bounds check, so callers must keep the total text within kMaxText bytes; past
     * that, arraycopy throws.
     */
    byte mBuffer[] = new byte[kHeaderSize + kMaxText];
    int mSize;

    public ArtnetMessage(short opCode, short deviceType, byte version[])
    {
        byte id[] = "Art-Net".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, mBuffer, 0, id.length);
        mBuffer[7] = 0;
        // The opcode goes low byte first, the protocol version and device type high byte first.
        mBuffer[8] = (byte)opCode;
        mBuffer[9] = (byte)(opCode >> 8);
        mBuffer[10] = (byte)(kProtocolVersion >> 8);
        mBuffer[11] = (byte)kProtocolVersion;
        mBuffer[12] = (byte)(deviceType >> 8);
        mBuffer[13] = (byte)deviceType;
        // Only the first 8 bytes of version are copied, so it must hold at least 8.
        System.arraycopy(version, 0, mBuffer, 14, 8);
        mSize = kHeaderSize;
    }

    /************************************************************************************
     ************************************************************************************
     * METHOD: Add one S-record's text to the message
     ************************************************************************************
     ***********************************************************************************/
    public void Add(String record)
    {
        // Characters outside ASCII are sent as '?'.
        byte text[] = record.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, mBuffer, mSize, text.length);
        mSize += text.length;
    }
}
