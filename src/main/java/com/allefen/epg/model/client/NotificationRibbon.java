package com.allefen.epg.model.client;

import com.allefen.epg.model.Ribbon;

/**
 * A catalogue ribbon fetched by its id, as notifications and show cards show it.
 */
public class NotificationRibbon extends Ribbon {
}
