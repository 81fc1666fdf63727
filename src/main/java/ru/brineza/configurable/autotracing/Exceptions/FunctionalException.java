package ru.brineza.configurable.autotracing.Exceptions;

/**
 * A checked failure that the caller is expected to handle, such as a missing program.
 * The message is English; the Russian text is the localized message.
 */
public class FunctionalException extends Exception {
    private final String russianMessage;

    public FunctionalException(String message, String russianMessage) {
        super(message);
        this.russianMessage = russianMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return russianMessage;
    }
}
