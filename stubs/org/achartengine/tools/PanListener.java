/* Stand-in for achartengine's PanListener (not served by any registry): the member the app implements. */
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
