/*
 * Empty interface with no methods, so implementing it adds no obligations.
 */
package edu.dalremex.researchelisapro.SpectraUPB.ui.interfaces;

public interface ISelectPartActivity {
}
