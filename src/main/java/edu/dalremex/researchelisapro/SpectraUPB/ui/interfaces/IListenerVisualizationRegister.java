/*
 * Toggle callbacks for plotted lines, one for each color channel, one for gray and one for the
 * collage line, each told whether that line is now enabled.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface IListenerVisualizationRegister {
    void redLineEnabledOrDisabled(boolean isEnabled);
    void greenLineEnabledOrDisabled(boolean isEnabled);
    void blueLineEnabledOrDisabled(boolean isEnabled);
    void grayLineEnabledOrDisabled(boolean isEnabled);

    void collageLineEnabledOrDisabled(boolean isEnabled);

}
