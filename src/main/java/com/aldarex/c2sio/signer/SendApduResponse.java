package com.aldarex.c2sio.signer;

/**
 * SendAPDU command response.
 */
public class SendApduResponse {
    /**
     * Public and set as given. On Success, BleCardReader reads this array's length, so it must be
     * non-null for a successful result.
     */
    public byte[] apduResponse;
    public Result result;

    /**
     * Creates a new instance of {@link SendApduResponse}.
     * @param apduResponse Response from the registered smart card.
     * @param result Result.
     */
    public SendApduResponse(byte[] apduResponse, Result result)
    {
        this.result = result;
        this.apduResponse = apduResponse;
    }

    /**
     * Gets the response from the registered smart card to the command sendApdu.
     * @return response from the smart card.
     */
    public byte[] getApduResponse()
    {
        // Returns the stored array itself, not a copy.
        return apduResponse;
    }

    /**
     * Gets the result of the sendApdu command.
     * @return result
     */
    public Result getResult()
    {
        return result;
    }

    /**
     * BleCardReader turns SmartCardMissing and Failed into exceptions.
     */
    public enum Result
    {
        /** Success. */
        Success,

        /** Card is missing. */
        SmartCardMissing,

        /** failed. */
        Failed,
    }
}
