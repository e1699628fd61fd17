package co.mellevel.lib.ad.nativead;

import co.mellevel.lib.ad.base.AdBase;

/**
 * An ad that a page shows in its own views, rather than one that shows itself.
 */
public abstract class NativeAd extends AdBase {
}
