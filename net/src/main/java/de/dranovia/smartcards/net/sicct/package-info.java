/**
 * Marks return values, and by default other elements, in this package as non-null, so
 * FindBugs-style static analysis checks nullness.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotation(NonNull.class)
package de.dranovia.smartcards.net.sicct;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
