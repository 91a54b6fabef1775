/**
 * Makes non-null the package-wide default for return values and other elements here, unless a
 * declaration is annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotation(NonNull.class)
package de.dranovia.smartcards.net.tcp;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
