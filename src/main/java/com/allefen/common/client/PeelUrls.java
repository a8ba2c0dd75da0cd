/*
 * Names the cloud services whose base URLs the ApiEnvironment supplies.
 */
package com.allefen.common.client;

/**
 * The cloud services, each with its own base URL (see ClientConfig.getUrl).
 */
public enum PeelUrls {
    ADS, CATALOG, DVR, EPGSVC, PEEL_IN, USER
}
