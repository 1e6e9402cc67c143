// Stand-in for Answers' ShareEvent: a small working replacement written from this project's
// callers.
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {

    public ShareEvent() {
        super("Share");
    }
}
