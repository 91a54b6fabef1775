/**
 * Marks return values, and other elements by default, of this package as non-null for
 * FindBugs-style static analysis.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotation(NonNull.class)
package de.dranovia.smartcards.net.idp;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
