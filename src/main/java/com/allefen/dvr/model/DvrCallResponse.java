package com.allefen.dvr.model;

/**
 * The answer to a DVR request; the app reads only whether it succeeded.
 */
public class DvrCallResponse {
}
