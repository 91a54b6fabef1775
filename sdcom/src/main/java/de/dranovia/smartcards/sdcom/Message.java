package de.dranovia.smartcards.sdcom;

/**
 * This marker interface stands for a message exchanged with a smart card or a card terminal.
 */
public interface Message {
}
