/**
 * This package provides the common type of messages exchanged with smart cards and card terminals.
 */
package de.dranovia.smartcards.sdcom;
