/*
 * Builds the text of an M-SEARCH datagram for one search target.
 */
package com.allefen.control.discovery;

/** An SSDP M-SEARCH request for a search target (ST), e.g. "ssdp:all". */
public class SsdpSearch
{
    private final String st;

    public SsdpSearch( String st )
    {
        this.st = st;
    }

    /** The request datagram text. */
    @Override
    public String toString()
    {
        // MX 3 asks devices to answer within 3 seconds. The empty line at the end closes the
        // headers.
        return "M-SEARCH * HTTP/1.1\r\nHOST: " + SsdpSocket.target() + "\r\nMAN: \"ssdp:discover\"\r\nMX: 3\r\nST: " + st + "\r\n\r\n";
    }
}
