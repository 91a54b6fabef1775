/**
 * Small helpers: hex conversion, octet-string utilities, unsigned big integers, a random number
 * generator and hash algorithms.
 */
package de.dranovia.smartcards.utils;
