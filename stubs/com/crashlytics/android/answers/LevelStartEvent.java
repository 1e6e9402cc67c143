// Stand-in for Answers' LevelStartEvent: a small working replacement written from this project's
// callers.
package com.crashlytics.android.answers;

public class LevelStartEvent extends AnswersEvent<LevelStartEvent> {

    public LevelStartEvent() {
        super("LevelStart");
    }

    public LevelStartEvent putLevelName(String levelName) {
        return put("levelName", levelName);
    }
}
