/*
 * Builds framed request packets for the reader. Each public generator encrypts a payload through
 * EncryptionHelper, then framePacket appends a 4-byte big-endian payload length, a 4-byte
 * big-endian CRC32 of the encrypted bytes and four fixed trailer bytes. Every generator without
 * arguments encrypts an empty payload, so with one key they yield identical bytes and differ only
 * in what they log. A null from EncryptionHelper passes straight through as a null packet, so the
 * key must be set before any generator runs and callers must check the result.
 */
package com.aldarex.c2sio.signer;

import android.util.Log;

import java.util.zip.CRC32;

public class PacketGenerator
{
    private static final String logTag = "PacketGenerator";

    public static byte[] generateGetBatteryPercentagePacket()
    {
        Log.d(logTag, "GenerateGetBatteryPercentagePacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    /**
     * Layout for an n-byte payload: bytes 0 to n-1 hold the payload, n to n+3 the length, n+4 to
     * n+7 the CRC and n+8 to n+11 the trailer, so the result is n + 12 bytes; a 16-byte ciphertext
     * gives a 28-byte packet whose length bytes are 00 00 00 10.
     */
    private static byte[] framePacket(byte[] payload)
    {
        Log.d(logTag, "GeneratePacket is called.");
        if (payload == null)
        {
            return null;
        }

        // CrcLen also equals the size of the length field, which is why the CRC starts at
        // payload.length + CrcLen.
        final int CrcLen = 4;
        byte[] result = new byte[payload.length + CrcLen + 8];
        System.arraycopy(payload, 0, result, 0, payload.length);
        result[payload.length] = (byte)(payload.length >> 24);
        result[payload.length + 1] = (byte)(payload.length >> 16);
        result[payload.length + 2] = (byte)(payload.length >> 8);
        result[payload.length + 3] = (byte)(payload.length);

        // The CRC covers only the encrypted payload, not the length field; getValue returns the
        // unsigned 32-bit value in a long, and each shift-and-cast keeps one of its low four
        // bytes, most significant first.
        CRC32 crc = new CRC32();
        crc.update(payload, 0, payload.length);
        long crcValue = crc.getValue();
        result[payload.length + CrcLen] = (byte)(crcValue >> 24);
        result[payload.length + CrcLen + 1] = (byte)(crcValue >> 16);
        result[payload.length + CrcLen + 2] = (byte)(crcValue >> 8);
        result[payload.length + CrcLen + 3] = (byte)(crcValue);

        /* Fixed trailer bytes at the end of the packet */
        result[payload.length + 8] = (byte)(1);
        result[payload.length + 9] = (byte)(2);
        result[payload.length + 10] = (byte)(3);
        result[payload.length + 11] = (byte)(0);

        return result;
    }

    public static byte[] generateGetDeviceIdPacket()
    {
        Log.d(logTag, "GenerateGetDeviceIDPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateT1ApduCommandPacket(byte[] apduCmd)
    {
        Log.d(logTag, "GenerateT1ApduCommandPacket is called.");
        byte[] abt = { };
        // The payload keeps six bytes ahead of the APDU; the copy from abt fills as many as abt
        // holds and the rest stay zero, then the APDU goes at offset 6, so a 5-byte APDU makes an
        // 11-byte payload.
        byte[] payload = new byte[apduCmd.length + 6];
        System.arraycopy(abt, 0, payload, 0, abt.length);
        System.arraycopy(apduCmd, 0, payload, 6, apduCmd.length);
        return framePacket(EncryptionHelper.encrypt(payload));
    }

    public static byte[] generateGetFirmwareRevisionPacket()
    {
        Log.d(logTag, "GenerateGetFirmwareRevisionPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetHardwareRevisionPacket()
    {
        Log.d(logTag, "GenerateGetHardwareRevisionPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetManufacturerNamePacket()
    {
        Log.d(logTag, "GenerateGetManufacturerNamePacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetModelNumberPacket()
    {
        Log.d(logTag, "GenerateGetModelNumberPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetPureBatteryAdcPacket()
    {
        Log.d(logTag, "GenerateGetPureBatteryADCPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetSmartCardStatusPacket()
    {
        Log.d(logTag, "GenerateGetSmartCardStatusPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetSystemIdPacket()
    {
        Log.d(logTag, "GenerateGetSystemIDPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateGetAtrPacket()
    {
        Log.d(logTag, "GenerateGetAtrPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }

    public static byte[] generateShutdownSmartCardPacket()
    {
        Log.d(logTag, "GenerateShutdownSmartCardPacket is called.");
        byte[] emptyPayload = { };
        return framePacket(EncryptionHelper.encrypt(emptyPayload));
    }
}
