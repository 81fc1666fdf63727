package ru.brineza.configurable.autotracing.Exceptions;

/**
 * Error that stops the current job: broken data or a call in a wrong state.
 * The message is English; the Russian text is the localized message.
 */
public class HardFunctionalException extends RuntimeException {
    private final String russianMessage;

    public HardFunctionalException(String message, String russianMessage) {
        super(message);
        this.russianMessage = russianMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return russianMessage;
    }
}
