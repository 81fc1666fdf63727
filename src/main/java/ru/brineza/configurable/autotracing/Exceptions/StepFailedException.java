package ru.brineza.configurable.autotracing.Exceptions;

/**
 * One routing step failed; the autotracing retries it on a fresh graph.
 * The message is English; the Russian text is the localized message.
 */
public class StepFailedException extends RuntimeException {
    private final String russianMessage;

    public StepFailedException(String message, String russianMessage) {
        super(message);
        this.russianMessage = russianMessage;
    }

    @Override
    public String getLocalizedMessage() {
        return russianMessage;
    }
}
