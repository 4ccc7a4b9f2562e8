// Stand-in for the Citizens plug-in's API (Citizens can't be had here): only the members the plug-in calls.
package net.citizensnpcs.api.ai.speech;

public class SpeechContext {

    private final String message;

    public SpeechContext(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
