package com.allefen.control.base;

import com.allefen.control.ActivityController;
import com.allefen.data.CommandSequence;

/**
 * Default control is a concrete class for ActivityController
 */
public class DefaultControl extends ActivityController {

    /**
     * Both constructors only forward to ActivityController; no behavior is added here.
     */
    public DefaultControl(String id) {
        super(id);
    }

    public DefaultControl(CommandSequence seq) {
        super(seq);
    }

}
