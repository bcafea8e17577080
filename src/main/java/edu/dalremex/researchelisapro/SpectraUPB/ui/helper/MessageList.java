/*
 * Holds shared user-facing text for the exit prompt and loading label.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.helper;

public class MessageList {
    public static String sureExit = "Are you sure you want to exit?";
    public static String loading = "loading...";
}
