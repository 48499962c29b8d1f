package com.fennovan.remote;

import com.fennovan.remote.UploadListener;

interface UploadCallback {
    void setListener(UploadListener listener);
    void removeListener(UploadListener listener);
    void stopUpload(long uploadID);
}
