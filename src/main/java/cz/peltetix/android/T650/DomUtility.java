/*
 * Declares an empty class with no fields or methods.
 */
package cz.peltetix.android.T650;

public class DomUtility {
}
