package com.fennovan.remote;

interface UploadListener {
    void uploadFinished(long note_id);
    void uploadStarted(long note_id);
    void uploadUpdate(long note_id, float completed_extent);
    void networkError(long note_id);
    void fileError(long note_id);
}
