package com.melridor.run.general.ui;

/**
 * The watch models of the device screens (the list, the choice of a new watch, the
 * recommendation); none is the list's row while no watch is stored.
 */
enum DeviceType {
    /**
     * The names match the model strings CloudClient sends for firmware checks.
     */
    GoWatch820i, GoWatchXPRO, GoWatch110i, none
}
