package com.facebook.ads;

/** Stand-in for Facebook Audience Network's load error. */
public class AdError
{
    public static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError( int errorCode, String errorMessage )
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
