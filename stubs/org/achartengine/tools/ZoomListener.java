/* Stand-in for achartengine's ZoomListener (not served by any registry): the members the app implements. */
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
