package com.melridor.customizeclass;

/**
 * The order of the items in a band's quick menu. The settings screen only clears it
 * (CareSettings.setQuickMenu(null)), so it carries no items here.
 */
public class QuickMenu {
}
