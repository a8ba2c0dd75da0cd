package com.allefen.ad;

/**
 * The images and texts of a remote skin placement, as the ad server sends them.
 */
public class Assets
{
}
