/*
 * Wraps a list of device commands. The list is kept as passed, not copied, so later changes its
 * owner makes show through here.
 */
package com.allefen.data;

import java.util.List;

/** Commands sent together as one button press, such as a custom remote's power group. */
public class CommandGroup
{
    private final List<DeviceCommand> commands;

    public CommandGroup( List<DeviceCommand> commands )
    {
        this.commands = commands;
    }

    public List<DeviceCommand> getCommands()
    {
        return commands;
    }
}
