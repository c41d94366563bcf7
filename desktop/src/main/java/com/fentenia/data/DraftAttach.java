package com.fentenia.data;

/**
 * An attachment kept with a saved draft; the draft id is -1 until set.
 */
public class DraftAttach extends Attach {

    private long _draftId = -1;

    public DraftAttach() {
    }

    public long getDraftId() {
        return _draftId;
    }

    public void setDraftId(long draftId) {
        _draftId = draftId;
    }

}
