/*
 * Holds no state; the upgrade fragment obtains it but reads nothing from it.
 */
package com.bratero.radar.ui.upgradeFragment;

import androidx.lifecycle.ViewModel;

public class UpgradeViewModel extends ViewModel {
}
