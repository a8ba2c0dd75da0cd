/*
 * An immutable pair of the status code and the body text.
 */
package com.allefen.util.network;

/** The outcome of a Downloader request: the HTTP status and the body text. */
public class DownloaderResponse
{
    private final int status;
    private final String result;

    public DownloaderResponse( int status, String result )
    {
        this.status = status;
        this.result = result;
    }

    public String getResult()
    {
        return result;
    }

    @Override
    public String toString()
    {
        // For example, status 200 with the body "hello" gives "HTTP 200, 5 chars"; a null body
        // counts as 0.
        return "HTTP " + status + ", " + ( result == null ? 0 : result.length() ) + " chars";
    }
}
