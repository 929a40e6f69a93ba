package com.melridor.run.general.common;

/**
 * Who holds a watch link open: nobody, the app's screens, the notification listener, or both.
 */
public enum ConnectMode {
    None,
    App,
    Service,
    /**
     * Both the app's screens and the notification listener hold the link.
     */
    Both
}
