/*
 * Three lookup tables, each indexed by a Flash constant's ordinal, give the case number a switch
 * over that enum should use. Each table is sized to the whole enum, so any constant not assigned
 * in the static block reads 0.
 */
package com.evnemex.activities;

import com.otaliastudios.cameraview.controls.Flash;

/**
 * Case indices for switch statements over {@link Flash}.
 */
public final class FlashModeSwitchMap {
    public static final int[] OFF_AUTO_ON_TORCH_MAP = new int[Flash.values().length];
    /**
     * Only OFF (1) and TORCH (2) are set in this table, so AUTO and ON read 0.
     */
    public static final int[] OFF_TORCH_MAP;
    public static final int[] AUTO_ON_TORCH_OFF_MAP;

    static {
        Flash off = Flash.OFF;
        OFF_AUTO_ON_TORCH_MAP[off.ordinal()] = 1;
        Flash auto = Flash.AUTO;
        OFF_AUTO_ON_TORCH_MAP[auto.ordinal()] = 2;
        Flash on = Flash.ON;
        // For example, OFF_AUTO_ON_TORCH_MAP[Flash.ON.ordinal()] is 3.
        OFF_AUTO_ON_TORCH_MAP[on.ordinal()] = 3;
        Flash torch = Flash.TORCH;
        OFF_AUTO_ON_TORCH_MAP[torch.ordinal()] = 4;
        OFF_TORCH_MAP = new int[Flash.values().length];
        OFF_TORCH_MAP[off.ordinal()] = 1;
        OFF_TORCH_MAP[torch.ordinal()] = 2;
        AUTO_ON_TORCH_OFF_MAP = new int[Flash.values().length];
        AUTO_ON_TORCH_OFF_MAP[auto.ordinal()] = 1;
        AUTO_ON_TORCH_OFF_MAP[on.ordinal()] = 2;
        AUTO_ON_TORCH_OFF_MAP[torch.ordinal()] = 3;
        // The order here differs from the first table: OFF comes last as 4, after AUTO, ON and
        // TORCH.
        AUTO_ON_TORCH_OFF_MAP[off.ordinal()] = 4;
    }
}
