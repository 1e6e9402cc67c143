// Stand-in for Answers' RatingEvent: a small working replacement written from this project's
// callers.
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {

    public RatingEvent() {
        super("Rating");
    }

    public RatingEvent putContentName(String contentName) {
        return put("contentName", contentName);
    }
}
