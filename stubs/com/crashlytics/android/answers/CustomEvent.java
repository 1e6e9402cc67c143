// Stand-in for Answers' CustomEvent: a small working replacement written from this project's
// callers.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String name) {
        super(name);
    }
}
