package ru.brineza.configurable.autotracing.Exceptions;

/**
 * The shipped data files (memory map, internal keys) can not be read.
 * The message is English; the Russian text is the localized message.
 */
public class InvalidStructureError extends RuntimeException {
    private final String russianMessage;

    public InvalidStructureError(String message, String russianMessage) {
        super(message);
        this.russianMessage = russianMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return russianMessage;
    }
}
