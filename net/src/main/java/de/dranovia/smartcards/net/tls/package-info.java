/**
 * Sets package-wide FindBugs defaults so return values and other elements count as non-null unless
 * marked otherwise.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotation(NonNull.class)
package de.dranovia.smartcards.net.tls;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
