/*
 * Contract for a supplier of string values that can be reloaded on demand.
 */
package de.obvivex.tksuitees.misc;

public interface ItemSource {
    String[] getValues();

    void refresh();
}
