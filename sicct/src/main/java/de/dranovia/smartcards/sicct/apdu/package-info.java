/**
 * This package provides SICCT commands addressed to the card terminal itself and their specific responses.
 * Parameters and return values in this package are non-null unless they are annotated otherwise.
 */
@ReturnValuesAreNonnullByDefault
@DefaultAnnotation(NonNull.class)
package de.dranovia.smartcards.sicct.apdu;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.ReturnValuesAreNonnullByDefault;
